package ccc71.at.db;

/**
 * One sample of the graph history: data1 is the level, data2 the second level of a dual graph.
 */
public class at_graph_data {
	/**
	 * Plain mutable holder; a field that is never set reads as 0.
	 */
	public int data1;
	public int data2;
}
