package com.telmerex.webservices.odata.batching.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * ChangeSet in the Batch request.
 * 
 */
public class ChangeSet {

  /**
   * ChangeSet unique identifier.
   */
  private String changeSetId;

  /**
   * List of Entries in ChangeSet
   */
  private List<BatchRequestEntry> batchRequestEntries = new ArrayList<BatchRequestEntry>();

  /**
   * The parser adds each entry that has a relation here, as well as to batchRequestEntries.
   */
  private List<BatchRequestEntry> batchEntriesWithRelation = new ArrayList<BatchRequestEntry>();

  /**
   * Main Constructor
   * 
   * @param changeSetIdentifier
   *          Use unique identifier.
   */
  public ChangeSet(String changeSetIdentifier) {
    changeSetId = changeSetIdentifier;
  }

  /**
   * Returns unique ChangeSet identifier
   * 
   * @return ChangeSet identifier
   */
  public String getChangeSetId() {
    return changeSetId;
  }

  /**
   * Get all Batch request entries in the ChangeSet
   * 
   * @return Batch entries.
   */
  public List<BatchRequestEntry> getBatchRequestEntries() {
    return batchRequestEntries;
  }

  /**
   * Adds entry to the ChangeSet.
   * 
   * @param batchRequestEntry
   *          entry to add.
   */
  public void addBatchRequestEntry(BatchRequestEntry batchRequestEntry) {
    // Entries are kept in the order their parts appear in the body, and the getters return the
    // live lists.
    batchRequestEntries.add(batchRequestEntry);
  }

  public void addBatchEntryWithRelation(BatchRequestEntry relation) {
    batchEntriesWithRelation.add(relation);
  }

  public List<BatchRequestEntry> getBatchEntriesWithRelation() {
    return batchEntriesWithRelation;
  }
}
