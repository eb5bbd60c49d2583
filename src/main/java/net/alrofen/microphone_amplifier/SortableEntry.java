package net.alrofen.microphone_amplifier;

/**
 * A file-list entry with a name, path, subtitle, rank and selection flag.
 */
public class SortableEntry implements Comparable<SortableEntry>{
	public String name;
	public String path;
	public String subtitle;
	public int rank;
	public boolean selected;
	
	public SortableEntry(){}
	public SortableEntry(String name, String path, String subtitle, int rank){
		this.name = name;
		this.path  = path;
		this.subtitle = subtitle;
		this.rank = rank;
	}
	@Override
	public int compareTo(SortableEntry other)
    {
        // Compares the other name to this one, so sorting gives descending, case-insensitive name
        // order.
        return (other.name.compareToIgnoreCase(this.name));
    }
}
