/*
 * Pairs a ComponentPresentation with a ComponentPresentationMeta that the constructor builds from
 * it. Publication, component and template ids are copied once, and the output format is taken from
 * the argument.
 */
package com.telmerex.webservices.odata.entityparsers;

import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.ComponentPresentationMeta;

/**
 * Compound object pairing a ComponentPresentation with its
 * ComponentPresentationMeta.
 */

public class ComponentPresentationCompound
{
	// ----------------------------------------------------------------
	// ATTRIBUTES
	// ----------------------------------------------------------------
	private final ComponentPresentation componentPresentation;
	/**
	 * This meta is created internally, never passed in. Its ids match the presentation as it was
	 * at construction.
	 */
	private final ComponentPresentationMeta componentPresentationMeta;

	public ComponentPresentationCompound(
			ComponentPresentation componentPresentation,
			String outputFormat)
	{
		this.componentPresentation = componentPresentation;
		componentPresentationMeta = new ComponentPresentationMeta();
		// A null presentation throws NullPointerException here, after the field was assigned but
		// before construction completes.
		componentPresentationMeta.setPublicationId(componentPresentation.getPublicationId());
		componentPresentationMeta.setComponentId(componentPresentation.getComponentId());
		componentPresentationMeta.setTemplateId(componentPresentation.getTemplateId());
		componentPresentationMeta.setOutputFormat(outputFormat);
	}

	public ComponentPresentation getComponentPresentation()
	{
		return componentPresentation;
	}

	public ComponentPresentationMeta getComponentPresentationMeta()
	{
		return componentPresentationMeta;
	}

}
