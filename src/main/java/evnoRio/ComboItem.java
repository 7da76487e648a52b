package evnoRio;

/**
 * ComboItem.
 * A combo box entry shown by its text; callers use the text, not the value.
 */
public class ComboItem {
	
	private String text;
	
	public ComboItem(final int value, final String text) {
		this.text = text;
	}
	
	@Override
	public String toString() {
		return this.text;
	}
}
