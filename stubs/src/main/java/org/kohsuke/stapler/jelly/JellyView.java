// Stand-in for Jelly as Stapler runs it, a renderer: renders <Class>/<view>.jelly of an object ("it") or of its
// nearest superclass that has one. HTML passes through; ${it.x}, ${rootURL} and ${resURL} are evaluated and
// escaped; only the Jenkins tags that the plugin's views use get their plain meaning.
package org.kohsuke.stapler.jelly;

import hudson.ExtensionList;
import hudson.Util;
import hudson.model.PageDecorator;

import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Renders views. */
public final class JellyView {

    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{([^}]*)}");

    private final Object it;

    private JellyView(Object it) {
        this.it = it;
    }

    /** The HTML of the view {@code view} of {@code it}. */
    public static String render(Object it, String view) throws IOException {
        for (Class<?> c = it.getClass(); c != null; c = c.getSuperclass()) {
            URL url = c.getResource("/" + c.getName().replace('.', '/') + "/" + view + ".jelly");
            if (url != null) {
                try (InputStream in = url.openStream()) {
                    StringBuilder out = new StringBuilder();
                    new JellyView(it).node(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                            .getDocumentElement(), out);
                    return out.toString();
                } catch (IOException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException("Cannot render " + url, e);
                }
            }
        }
        throw new FileNotFoundException("No view " + view + " for " + it.getClass());
    }

    /** A whole page, as l:layout draws it: the body, then the footer of each enabled PageDecorator. */
    public static String layout(String title, String body) throws IOException {
        StringBuilder out = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(Util.escape(title)).append("</title></head><body>").append(body);
        for (PageDecorator decorator : ExtensionList.lookup(PageDecorator.class)) {
            if (decorator.isEnabled()) {
                out.append(render(decorator, "footer"));
            }
        }
        return out.append("</body></html>").toString();
    }

    /** Writes an HTML page. */
    public static void send(HttpServletResponse rsp, String html) throws IOException {
        rsp.setContentType("text/html;charset=UTF-8");
        rsp.getWriter().write(html);
    }

    private void node(Node node, StringBuilder out) throws Exception {
        if (node.getNodeType() == Node.TEXT_NODE) {
            out.append(Util.escape(evaluate(node.getNodeValue())));
        }
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }
        Element e = (Element) node;
        String field = e.getAttribute("field");
        switch (e.getTagName()) {
            case "j:jelly", "l:main-panel" -> children(e, out);
            case "j:if" -> {
                // The test is text with each ${...} replaced, then true only for the word true;
                // Jelly evaluates it as a JEXL expression, so operators such as ! or && are not
                // handled here.
                if (Boolean.parseBoolean(evaluate(e.getAttribute("test")))) {
                    children(e, out);
                }
            }
            case "l:layout" -> {
                StringBuilder body = new StringBuilder();
                children(e, body);
                out.append(layout(evaluate(e.getAttribute("title")), body.toString()));
            }
            case "f:entry" -> {
                out.append("<div><label>").append(Util.escape(evaluate(e.getAttribute("title")))).append("</label> ");
                children(e, out);
                out.append("</div>");
            }
            // Inputs are named by the bare field, as configSubmit reads them; Jenkins names them
            // _. plus the field within a JSON-submitted form.
            case "f:checkbox" -> out.append("<input type=\"checkbox\" name=\"").append(field).append('"')
                    .append(Boolean.TRUE.equals(value("it." + field)) ? " checked>" : ">");
            case "f:number" -> out.append("<input type=\"number\" name=\"").append(field).append("\" value=\"")
                    .append(value("it." + field)).append("\">");
            // Any other tag, Jenkins taglib tags included, is copied out as a literal element with
            // evaluated attributes, where Jelly would run the tag.
            default -> {
                out.append('<').append(e.getTagName());
                NamedNodeMap attributes = e.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    Node a = attributes.item(i);
                    out.append(' ').append(a.getNodeName()).append("=\"").append(Util.escape(evaluate(a.getNodeValue())))
                            .append('"');
                }
                out.append('>');
                children(e, out);
                out.append("</").append(e.getTagName()).append('>');
            }
        }
    }

    private void children(Element e, StringBuilder out) throws Exception {
        for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
            node(child, out);
        }
    }

    private String evaluate(String text) throws Exception {
        Matcher m = EXPRESSION.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Object value = value(m.group(1).trim());
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        return m.appendTail(out).toString();
    }

    /** {@code rootURL}, {@code resURL} (both the context path here), or {@code it} and its properties. */
    private Object value(String expression) throws Exception {
        // Jenkins adds a /static/ prefix to resURL.
        if (expression.equals("rootURL") || expression.equals("resURL")) {
            StaplerRequest2 req = Stapler.getCurrentRequest2();
            return req != null ? req.getContextPath() : "";
        }
        // Only it and its getter chains are read; any other expression yields null, where JEXL
        // would evaluate it.
        String[] names = expression.split("\\.");
        if (!names[0].equals("it")) {
            return null;
        }
        Object value = it;
        for (int i = 1; i < names.length && value != null; i++) {
            String property = Character.toUpperCase(names[i].charAt(0)) + names[i].substring(1);
            try {
                value = value.getClass().getMethod("get" + property).invoke(value);
            } catch (NoSuchMethodException e) {
                value = value.getClass().getMethod("is" + property).invoke(value);
            }
        }
        return value;
    }
}
