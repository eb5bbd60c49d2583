package net.alrofen.microphone_amplifier;

/**
 * A file-list entry with a name, path, subtitle, type and selection flag.
 */
public class SortableEntry implements Comparable<SortableEntry>{
	public String name;
	public String path;
	public String subtitle;
	public int type;
	public boolean selected;
	
	public SortableEntry(){}
	public SortableEntry(String name, String path, String subtitle, int type){
		this.name = name;
		this.path  = path;
		this.subtitle = subtitle;
		this.type = type;
	}
	@Override
	public int compareTo(SortableEntry other)
    {
        // Compares the other name to this one, so sorting gives descending, case-insensitive name
        // order.
        return (other.name.compareToIgnoreCase(this.name));
    }
}
