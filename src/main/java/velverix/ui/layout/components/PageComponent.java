package velverix.ui.layout.components;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Output of a named part of a page that can be overridden via {@link PageComponents}.
 */
public interface PageComponent {
	/**
	 * Write part of the output of JSP page.
	 * @param pageContext the page context where to write to
	 * @param variables the map of variables and their values
	 * @return <code>true</code> if output has been written, otherwise <code>false</code> (e.g. no data)
	 * @throws JspException if the output body could not be determined
	 * @throws IOException if the body could not be written
	 */
	public boolean pageComponentWrite(PageContext pageContext, Map<String, Object> variables) throws JspException, IOException;
}
