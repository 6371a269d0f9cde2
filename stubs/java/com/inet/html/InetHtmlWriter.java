// Stand-in for the host platform: writes (a part of) an HTML document model back to HTML text.
package com.inet.html;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Block elements are written with a line break after the end tag, and after the start tag if they hold block elements. Text styles that no tag of the
 * source explains are written in a style container (a {@code <span style="...">} by default).
 */
public class InetHtmlWriter
{
    private static final Set<String>          VOID_TAGS = Set.of( "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "wbr" );

    /** The CSS a tag of the source puts on its text by itself. */
    private static final Map<HTML.Tag, List<CSS.Attribute>> TAG_STYLES = Map.of( //
        HTML.Tag.B, List.of( CSS.Attribute.FONT_WEIGHT ), //
        HTML.Tag.I, List.of( CSS.Attribute.FONT_STYLE ), //
        HTML.Tag.U, List.of( CSS.Attribute.TEXT_DECORATION ), //
        HTML.Tag.S, List.of( CSS.Attribute.TEXT_DECORATION ), //
        HTML.Tag.STRIKE, List.of( CSS.Attribute.TEXT_DECORATION ), //
        HTML.Tag.SUP, List.of( CSS.Attribute.VERTICAL_ALIGN ), //
        HTML.Tag.SUB, List.of( CSS.Attribute.VERTICAL_ALIGN ), //
        HTML.Tag.FONT, List.of( CSS.Attribute.COLOR, CSS.Attribute.FONT_SIZE, CSS.Attribute.FONT_FAMILY ) );

    private final Writer                      out;

    private final Element                     root;

    private final Document                    doc;

    private boolean                           inlineMode;

    private Object                            styleContainer = com.inet.html.css.HTML.Tag.SPAN;

    private boolean                           selectedOnly;

    /** The inline tags open at the current position, outermost first: tag name to its attributes. */
    private final List<Map.Entry<Object, AttributeSet>> openInline = new ArrayList<>();

    private int                               preDepth;

    /**
     * @param out the target
     * @param root the selected element
     */
    public InetHtmlWriter( @Nonnull Writer out, @Nonnull Element root )
    {
        this.out = out;
        this.root = root;
        this.doc = root.getDocument();
    }

    /**
     * @param inlineMode true to also write the rules of the document's style sheet into the style attribute of each
     *            element
     */
    public void setInlineMode( boolean inlineMode )
    {
        this.inlineMode = inlineMode;
    }

    /**
     * @param tag the tag that carries text styles no other tag explains
     */
    public void setStyleContainer( @Nonnull com.inet.html.css.HTML.Tag tag )
    {
        this.styleContainer = tag;
    }

    /**
     * @param selectedOnly true to write only the selected element with its content; false for the whole document
     */
    public void setWriteSelectedElementOnly( boolean selectedOnly )
    {
        this.selectedOnly = selectedOnly;
    }

    /**
     * Writes the HTML.
     * @throws IOException if writing fails
     * @throws BadLocationException if the document changes while it is written
     */
    public void write() throws IOException, BadLocationException
    {
        writeElement( selectedOnly ? root : doc.getDefaultRootElement() );
        closeInline( 0 );
        out.flush();
    }

    private void writeElement( Element element ) throws IOException, BadLocationException
    {
        AttributeSet attrs = element.getAttributes();
        Object name = attrs.getAttribute( StyleConstants.NameAttribute );
        if( !element.isLeaf() )
        {
            closeInline( 0 );
            boolean implied = name == HTML.Tag.IMPLIED;
            if( !implied )
            {
                startTag( name, attrs, element );
                if( hasBlockChild( element ) )
                {
                    out.write( '\n' );
                }
            }
            if( name == HTML.Tag.PRE )
            {
                preDepth++;
            }
            for( int i = 0; i < element.getElementCount(); i++ )
            {
                writeElement( element.getElement( i ) );
            }
            if( name == HTML.Tag.PRE )
            {
                preDepth--;
            }
            closeInline( 0 );
            if( !implied )
            {
                out.write( "</" + name + ">\n" );
            }
            else if( preDepth == 0 )
            {
                out.write( '\n' );
            }
            return;
        }

        if( name == HTML.Tag.CONTENT )
        {
            if( attrs.isDefined( "CR" ) )
            {
                // the line end the parser adds to each paragraph
                return;
            }
            updateInline( attrs );
            int start = element.getStartOffset();
            out.write( escape( doc.getText( start, element.getEndOffset() - start ), false ) );
        }
        else if( name == HTML.Tag.COMMENT )
        {
            out.write( "<!--" + attrs.getAttribute( HTML.Attribute.COMMENT ) + "-->" );
        }
        else if( attrs.isDefined( HTML.Attribute.ENDTAG ) )
        {
            closeInline( 0 );
            out.write( "</" + name + ">" );
        }
        else
        {
            updateInline( attrs );
            startTag( name, attrs, element );
            if( name == HTML.Tag.TITLE )
            {
                Object title = doc.getProperty( Document.TitleProperty );
                out.write( title == null ? "" : escape( title.toString(), false ) );
            }
            else if( !(name instanceof HTML.UnknownTag) && !VOID_TAGS.contains( name.toString() ) )
            {
                out.write( "</" + name + ">" );
            }
        }
    }

    /**
     * @return true if the element holds a block element that is written with its tag
     */
    private static boolean hasBlockChild( Element element )
    {
        for( int i = 0; i < element.getElementCount(); i++ )
        {
            Element child = element.getElement( i );
            if( !child.isLeaf() && (child.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.IMPLIED || hasBlockChild( child )) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes and opens the inline tags so that exactly those of the leaf are open.
     */
    private void updateInline( AttributeSet leaf ) throws IOException
    {
        LinkedHashMap<Object, AttributeSet> wanted = new LinkedHashMap<>();
        SimpleAttributeSet styles = new SimpleAttributeSet();
        List<Object> explained = new ArrayList<>();
        // links outermost, so that a link around styled text stays one link
        if( leaf.getAttribute( HTML.Tag.A ) instanceof AttributeSet )
        {
            wanted.put( HTML.Tag.A, (AttributeSet)leaf.getAttribute( HTML.Tag.A ) );
        }
        for( Enumeration<?> names = leaf.getAttributeNames(); names.hasMoreElements(); )
        {
            Object key = names.nextElement();
            Object value = leaf.getAttribute( key );
            if( key instanceof HTML.Tag && value instanceof AttributeSet )
            {
                wanted.putIfAbsent( key, (AttributeSet)value );
                explained.addAll( TAG_STYLES.getOrDefault( key, List.of() ) );
                for( Enumeration<?> tagAttrs = ((AttributeSet)value).getAttributeNames(); tagAttrs.hasMoreElements(); )
                {
                    explained.add( tagAttrs.nextElement() );
                }
            }
            else if( key instanceof CSS.Attribute )
            {
                styles.addAttribute( key, value );
            }
        }
        for( Object key : explained )
        {
            styles.removeAttribute( key );
        }
        if( styles.getAttributeCount() > 0 )
        {
            wanted.put( styleContainer, styles );
        }

        int keep = 0;
        while( keep < openInline.size() )
        {
            Map.Entry<Object, AttributeSet> open = openInline.get( keep );
            AttributeSet other = wanted.get( open.getKey() );
            if( other == null || !other.isEqual( open.getValue() ) )
            {
                break;
            }
            keep++;
        }
        closeInline( keep );
        for( int i = 0; i < keep; i++ )
        {
            wanted.remove( openInline.get( i ).getKey() );
        }
        for( Map.Entry<Object, AttributeSet> tag : wanted.entrySet() )
        {
            startTag( tag.getKey(), tag.getValue(), null );
            openInline.add( Map.entry( tag.getKey(), tag.getValue() ) );
        }
    }

    private void closeInline( int keep ) throws IOException
    {
        while( openInline.size() > keep )
        {
            out.write( "</" + openInline.remove( openInline.size() - 1 ).getKey() + ">" );
        }
    }

    private void startTag( Object name, AttributeSet attrs, Element element ) throws IOException
    {
        StringBuilder tag = new StringBuilder( "<" ).append( name );
        StringBuilder style = new StringBuilder();
        if( inlineMode && element != null && name instanceof HTML.Tag && doc instanceof HTMLDocument )
        {
            appendStyles( ((HTMLDocument)doc).getStyleSheet().getRule( (HTML.Tag)name, element ), style );
        }
        for( Enumeration<?> names = attrs.getAttributeNames(); names.hasMoreElements(); )
        {
            Object key = names.nextElement();
            Object value = attrs.getAttribute( key );
            if( key instanceof CSS.Attribute )
            {
                style.append( key ).append( ": " ).append( value ).append( "; " );
            }
            else if( (key instanceof HTML.Attribute && key != HTML.Attribute.ENDTAG && key != HTML.Attribute.COMMENT) || (key instanceof String && !"CR".equals( key )) )
            {
                tag.append( ' ' ).append( key ).append( "=\"" ).append( escape( String.valueOf( value ), true ) ).append( '"' );
            }
        }
        if( style.length() > 0 )
        {
            tag.append( " style=\"" ).append( escape( style.toString().trim(), true ) ).append( '"' );
        }
        out.write( tag.append( '>' ).toString() );
    }

    private static void appendStyles( AttributeSet rule, StringBuilder style )
    {
        for( Enumeration<?> names = rule.getAttributeNames(); names.hasMoreElements(); )
        {
            Object key = names.nextElement();
            if( key instanceof CSS.Attribute )
            {
                style.append( key ).append( ": " ).append( rule.getAttribute( key ) ).append( "; " );
            }
        }
    }

    private static String escape( String text, boolean attribute )
    {
        StringBuilder sb = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            switch( c )
            {
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '"':
                    sb.append( attribute ? "&quot;" : "\"" );
                    break;
                case '\u00a0':
                    sb.append( "&nbsp;" );
                    break;
                default:
                    sb.append( c );
            }
        }
        return sb.toString();
    }
}
