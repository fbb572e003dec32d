package velverix.ui.layout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.DynamicAttributes;

import velverix.ui.utility.HtmlUtility;

/**
 * Renders items either as a select element with options or as a group of radio inputs, marking the
 * item equal to the selected item.
 */
public class SelectionTagHandler extends BodyTagSupport implements DynamicAttributes {
	private static final long serialVersionUID = 1L;

	/** Name of the select element */
	private String name;
	/** List of items to select from */
	private Object[] items;
	/** Prefix of localized name of items */
	private String bundlePrefix;
	/** List of names of the items (takes precedence over {@link #bundlePrefix}) */
	private Object[] itemNames;
	/** The selected item */
	private Object selectedItem;
	/** The name of the empty item */
	private String emptyItemName;

	private static enum SelectionType {
		SELECT, RADIO
	}

	/** Type of the selection element */
	private SelectionType type = SelectionType.SELECT;

	/**
	 * Returns the name of the select input.
	 * @return the name of the select input
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the select input.
	 * @param name the name of the select input
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * Returns the list of items to choose from.
	 * @return the list of items to choose from
	 */
	public Object getItems() {
		// Throws NullPointerException if items were never set.
		return items.clone();
	}

	/**
	 * Sets the list of items to choose from.
	 * @param items the list of items to choose from
	 */
	public void setItems(Object items) {
		this.items = HtmlUtility.convertToArray(items);
	}


	/**
	 * Returns the optional list of names of the items.
	 * @return the list of names of the items
	 */
	public Object getItemNames() {
		// Throws NullPointerException if item names were never set.
		return itemNames.clone();
	}

	/**
	 * Sets the optional list of names of the items.
	 * The name at index <code>i</code> of this array is used
	 * for an item at index <code>i</code> of the array
	 * returned from {@link #getItems()}.
	 * If not set or <code>null</code> item is used instead.
	 * @param itemNames the list of names of the items
	 */
	public void setItemNames(Object itemNames) {
		this.itemNames = HtmlUtility.convertToArray(itemNames);
	}


	/**
	 * Returns the prefix of the message bundle keys for resolving item names.
	 * @return the prefix of the message bundle keys for resolving item names
	 */
	public String getBundlePrefix() {
		return bundlePrefix;
	}

	/**
	 * Sets the prefix of the message bundle keys for resolving item names.
	 * The resolved string is used as the name of an item that has no name in {@link #getItemNames()}.
	 * If not set or <code>null</code> item is used as its own name.
	 * @param bundlePrefix the prefix of the message bundle keys for resolving item names
	 */
	public void setBundlePrefix(String bundlePrefix) {
		this.bundlePrefix = bundlePrefix;
	}


	/**
	 * Returns the selected item.
	 * @return the selected item
	 */
	public Object getSelectedItem() {
		return selectedItem;
	}

	/**
	 * Sets the selected item.
	 * @param selectedItem the selected item
	 */
	public void setSelectedItem(Object selectedItem) {
		this.selectedItem = selectedItem;
	}

	/**
	 * Returns the name of the empty item.
	 * @return the name of the empty item
	 */
	public String getEmptyItemName() {
		return emptyItemName;
	}

	/**
	 * Sets the name of the empty item.
	 * If not set or <code>null</code>, empty item is not allowed.
	 * @param emptyItemName the name of the empty item
	 */
	public void setEmptyItemName(String emptyItemName) {
		this.emptyItemName = emptyItemName;
	}


	/**
	 * Returns the type of the selection element.
	 * The type can be an enum value: {@link SelectionType#SELECT} or {@link SelectionType#RADIO}.
	 * @return the type of the selection element
	 */
	public String getType() {
		return type.name();
	}

	/**
	 * Sets the type of the selection element.
	 * @param type the type of the selection element
	 */
	public void setType(String type) {
		if (type != null) {
			try {
				// Matching is case-insensitive and ignores surrounding spaces, e.g. " radio "
				// selects RADIO.
				this.type = SelectionType.valueOf(type.trim().toUpperCase());
			} catch (IllegalArgumentException e) {
				// unknown type keeps the current one
			}
		}
	}

	/** Dynamic attributes printed on the selection elements */
	private Map<String, Object> dynamicAttributes;

	/**
	 * Set the dynamic attribute with the specified uri, localname and value.
	 * @param uri the URI of the attribute
	 * @param localName the attribute local name
	 * @param value the attribute value
	 */
	public void setDynamicAttribute(String uri, String localName, Object value) {
		if (localName != null && localName.length() > 0) {
			if (dynamicAttributes == null)
				dynamicAttributes = new HashMap<String, Object>();
			if (uri != null && uri.length() > 0)
				dynamicAttributes.put(uri + ':' + localName, value);
			else
				dynamicAttributes.put(localName, value);
		}
	}


	/**
	 * Returns the name of the item at index <code>index</code>.
	 * If the {@link #bundlePrefix} has been set,
	 * the name is a result of a lookup in the JSTL message bundle.
	 * @param index the index of the item
	 * @return the name of the item at index <code>index</code>
	 */
	private Object getItemName(int index) {
		// Explicit names win per index; a shorter or null-padded names array falls through to the
		// bundle or to the item itself.
		if (itemNames != null && index < itemNames.length && itemNames[index] != null)
			return itemNames[index];
		else if (bundlePrefix != null)
			return LocaleSupport.getLocalizedMessage(pageContext, bundlePrefix + items[index]);
		else
			return items[index];
	}

	/**
	 * Returns <tt>true</tt> if the specified
	 * <code>value</code> is {@link #selectedItem selected}.
	 * @param value the value of the item
	 * @return <tt>true</tt> if the specified
	 *         <code>value</code> is {@link #selectedItem selected},
	 *         <tt>false</tt> otherwise
	 */
	private boolean isSelected(Object value) {
		// The empty item has value "", so it is checked only when the selected item is the empty
		// string.
		if (selectedItem == null || value == null)
			return false;
		if (selectedItem.equals(value))
			return true;
		// Lets a String selection taken from a request parameter match non-String items such as
		// numbers or enums by their string form.
		if (selectedItem instanceof String && !(value instanceof String))
			return selectedItem.equals(value.toString());
		return false;
	}

	/**
	 * Prints out one radio HTML input element.
	 * @param out the writer to write to
	 * @param name the name of the input element
	 * @param value the value of the input element
	 * @param itemName the name of the item printed after the input
	 * @throws IOException if writing to the <code>out</code> writer failed
	 */
	private void printRadioTag(JspWriter out, String name, Object value, Object itemName) throws IOException {
		out.print("<input type=\"radio\"");
		HtmlUtility.printAttribute(out, "name", name);
		HtmlUtility.printAttribute(out, "value", value);
		if (isSelected(value))
			out.print(" checked=\"checked\"");
		// Dynamic attributes are repeated on every radio input, unlike the select form where they
		// go on the select element only.
		HtmlUtility.printAttributes(out, dynamicAttributes);
		out.print("/>");
		// The item name is written unescaped after the input.
		out.print(itemName);
	}
	
	/**
	 * Prints out the radio group elements.
	 * @param out the writer to write to
	 * @throws IOException if writing to the <code>out</code> writer failed
	 */
	private void printRadioGroup(JspWriter out) throws IOException {
		// The empty choice, when allowed, always comes first with value "".
		if (emptyItemName != null)
			printRadioTag(out, name, "", emptyItemName);
		if (items != null)
			for (int i = 0; i < items.length; i++)
				printRadioTag(out, name, items[i], getItemName(i));
	}


	/**
	 * Prints out one HTML option element.
	 * @param out the writer to write to
	 * @param value the value of the option element
	 * @param itemName the name of the item printed as the option text
	 * @throws IOException if writing to the <code>out</code> writer failed
	 */
	private void printOptionTag(JspWriter out, Object value, Object itemName) throws IOException {
		out.print("<option");
		HtmlUtility.printAttribute(out, "value", value);
		if (isSelected(value))
			HtmlUtility.printAttribute(out, "selected", "selected");
		out.print(">");
		// The option text is printed unescaped.
		out.print(itemName);
		out.print("</option>");
	}

	/**
	 * Prints out the select tag with all items.
	 * @param out the writer to write to
	 * @throws IOException if writing to the <code>out</code> writer failed
	 */
	private void printSelectTag(JspWriter out) throws IOException {
		out.print("<select");
		HtmlUtility.printAttribute(out, "name", name);
		HtmlUtility.printAttributes(out, dynamicAttributes);
		out.print(">");
		if (emptyItemName != null)
			printOptionTag(out, "", emptyItemName);
		if (items != null)
			for (int i = 0; i < items.length; i++)
				printOptionTag(out, items[i], getItemName(i));
		out.print("</select>");
	}

	@Override
	public int doStartTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();
			// Only two enum values exist, so default merely guards the SELECT path.
			switch (type) {
				case RADIO:
					printRadioGroup(out);
					break;
				case SELECT:
				default:
					printSelectTag(out);
					break;
			}
			// A pooled handler is reused for later uses of the tag.
			type = SelectionType.SELECT;
			// The tag body is never evaluated.
			return SKIP_BODY;
		} catch (IOException e) {
			throw new JspException(e);
		}
	}

}
