package evnoRio;

/**
 * ComboItem.
 * A combo box entry: a value and the text shown for it.
 */
public class ComboItem {
	
	private int value;
	private String text;
	
	public ComboItem(final int value, final String text) {
		this.value = value;
		this.text = text;
	}
	
	@Override
	public String toString() {
		return this.text;
	}
}
