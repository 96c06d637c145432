/**
 * Mutable holder for two public int values, first and second.
 */
public final class Pair {
	public int first,second;
}
