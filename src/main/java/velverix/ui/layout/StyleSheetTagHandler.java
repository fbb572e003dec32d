package velverix.ui.layout;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

import velverix.ui.utility.HtmlUtility;

/**
 * With a style sheets list it writes one link element per sheet at the end tag; otherwise it wraps
 * the body in an inline style element.
 */
public class StyleSheetTagHandler extends BodyTagSupport {
	private static final long serialVersionUID = 1L;

	/** List of linked style sheets */
	private String[] styleSheets;
	/** The media of the style sheet */
	private String media;

	/**
	 * Returns the media affected by the style sheet.
	 * @return the media affected by the style sheet
	 */
	public String getMedia() {
		return media;
	}

	/**
	 * Sets the media affected by the style sheet.
	 * @param media the media affected by the style sheet
	 */
	public void setMedia(String media) {
		this.media = media;
	}

	/**
	 * Returns the colon separated list of style sheets currently setup in this tag.
	 * @return the colon separated list of style sheets currently setup in this tag
	 */
	public String getStyleSheets() {
		StringBuilder str = new StringBuilder();
		// Throws NullPointerException if no style sheets were set.
		for (int i = 0; i < styleSheets.length; i++) {
			if (i > 0)
				str.append(':');
			str.append(styleSheets[i]);
		}
		return str.toString();
	}

	/**
	 * Set the style sheets to link.
	 * If this method is called, {@link #styleSheets} array is filled with the contents of the
	 * <code>styleSheets</code> colon or comma separated list. The link is then added to each item of
	 * the array.
	 * If {@link #styleSheets} is already set, it is overwritten by this method.
	 * A <code>null</code> or empty list is ignored.
	 * @param styleSheets colon or comma separated list of style sheets
	 */
	public void setStyleSheets(String styleSheets) {
		if (styleSheets == null || styleSheets.length() == 0) {
			return;
		}

		// Separators may be surrounded by whitespace, e.g. "a.css , b.css:c.css" gives three
		// paths.
		this.styleSheets = styleSheets.split("\\s*[,:]\\s*");
	}


	/**
	 * Print out startTag for element link - for linked style sheet.
	 * @param out output for printing
	 * @param styleSheetPath path to the style sheet
	 */
	private void printStyleSheetLink(JspWriter out, String styleSheetPath) throws IOException {
		out.print("<link rel=\"stylesheet\"");
		HtmlUtility.printAttribute(out, "type", "text/css");
		HtmlUtility.printAttribute(out, "media", media);
		// The attributes above are written with a leading space only, so href prints its own.
		out.print(" href=\"");
		out.print(styleSheetPath);
		out.print("\"/>");
	}

	@Override
	public int doStartTag() throws JspException {
		// In link mode the body is ignored; the links are written later in doEndTag.
		if (styleSheets != null)
			return SKIP_BODY;

		try {
			JspWriter out = pageContext.getOut();
			out.print("<style");
			HtmlUtility.printAttribute(out, "type", "text/css");
			HtmlUtility.printAttribute(out, "media", media);
			out.print(">");
			// The body becomes the inline style content, closed by doEndTag.
			return EVAL_BODY_INCLUDE;
		} catch (IOException e) {
			throw new JspException("Error writing data to page: " + e, e);
		}
	}

	@Override
	public int doEndTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();
			// Must test the same condition as doStartTag so the style element opened there gets
			// closed.
			if (styleSheets == null) {
				out.print("</style>");
			} else {
				for (String styleSheetName : styleSheets)
					printStyleSheetLink(out, styleSheetName);
			}
			// A pooled handler is reused for later uses of the tag.
			styleSheets = null;
			return EVAL_PAGE;
		} catch (IOException e) {
			throw new JspException("Error writing data to page: " + e, e);
		}
	}

}
