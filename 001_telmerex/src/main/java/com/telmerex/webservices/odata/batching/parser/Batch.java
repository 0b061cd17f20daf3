package com.telmerex.webservices.odata.batching.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Main Batch Class containing it's ChangeSets.
 * 
 */
public class Batch {

  /**
   * Id of the batch request.
   */
  private String batchId;

  /**
   * List of ChangeSets in the Batch request
   */
  private List<ChangeSet> changeSets = new ArrayList<ChangeSet>();

  /**
   * Main Constructor
   * 
   * @param batchIdentifier
   *          Unique identifier.
   */
  public Batch(String batchIdentifier) {
    // The identifier is the text after "batch_" on the boundary line. It is stored as given, and
    // its uniqueness is not checked here.
    batchId = batchIdentifier;
  }

  /**
   * Returns Unique batch identifier.
   * 
   * @return batch identifier
   */
  public String getBatchId() {
    return batchId;
  }

  /**
   * Gets List of ChangeSets in the Batch
   * 
   * @return Change sets
   */
  public List<ChangeSet> getChangeSets() {
    // Returns the live list, so changes made by callers affect this batch.
    return changeSets;
  }

  /**
   * Adds a new ChangeSet to the list.
   * 
   * @param changeSet
   *          new ChangeSet to add.
   */
  public void addChangeSet(ChangeSet changeSet) {
    changeSets.add(changeSet);
  }

}
