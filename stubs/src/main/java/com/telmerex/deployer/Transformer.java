/* Stand-in for the maker's deployer library: only the members this project calls. */
package com.telmerex.deployer;

import java.io.File;

/**
 * A deploy-time content transformer working on files.
 */
public interface Transformer {

    /**
     * Transforms the input file and writes the result to
     * <code>new File(targetDirectory, input.getName())</code>.
     *
     * @param itemURI the tcm URI of the item being transformed
     * @param input the file with the content
     * @param sourceDirectory the directory the input belongs to; may be null
     * @param targetDirectory the directory to write the result to
     */
    void transform(String itemURI, File input, File sourceDirectory, File targetDirectory) throws ProcessingException;
}
