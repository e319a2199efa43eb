/*
 * Holds the public fields of one term record, with no logic of its own.
 */
package utils;

public class TaxonomyTerms {
	public int termId;
	public String name;
	public String type;
	public String summary;
	public int left;
	public int right;
	public int parent;
	public int sortOrder;
}
