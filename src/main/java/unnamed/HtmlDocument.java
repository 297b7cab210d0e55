/*
 * Turns the text into a flat node list with XmlParserImpl. Start and end tags become TagElements,
 * and text and whitespace become TextNodes holding offsets into the text buffer. Start tags copy
 * their attributes into a Config keyed by the hashCode of each attribute name. linkCount counts
 * "a" start tags plus "div" start tags whose getAttributeOrDefault result is non-empty. parse
 * clears earlier results first, so it can be rerun.
 */
package unnamed;

public final class HtmlDocument 
{
    private int linkCount;
    
    public HtmlDocument()
    {
        text = new CharSource("");
        nodes = new ModCountVector();
    }

    public HtmlDocument(String s)
    {
        text = new CharSource(s);
        nodes = new ModCountVector();
    }

    public void parse()
    {
        linkCount = 0;
        nodes.removeAllElements();
        int prev = 0;
        XmlParserImpl parser = new XmlParserImpl();
        parser.setInput(new CharSourceReader(text));
        boolean loop = true;
        while(loop)
        {
            // prev is the parser position after the previous token, so start is where this token
            // begins.
            int start = prev;
            int event = parser.nextToken();
            prev = parser.getPosition();
            switch(event)
            {
            case 2: // start tag
                TagElement tag = TagElement.create();
                tag.name = parser.getName();
                if("a".equals(tag.name))
                    linkCount++;
                else
                if("div".equals(tag.name) && !"".equals(parser.getAttributeOrDefault("")))
                    linkCount++;
                int numAttributes = parser.getAttributeCount();
                if(numAttributes > 0)
                {
                    Config config = new Config();
                    for(int i = 0; i < numAttributes; i++)
                        config.put(parser.getAttributeName(i).hashCode(), parser.getAttributeValue(i));

                    tag.attributes = config;
                }
                nodes.addElement(tag);
                break;

            case 3: // end tag
                TagElement tag2 = new TagElement();
                tag2.name = parser.getName();
                nodes.addElement(tag2);
                break;

            case 4: // text
            case 7: // whitespace
                String s = parser.getText();
                char buf[] = s.toCharArray();
                // Writes the returned text back into the shared buffer at the token's start. end
                // comes from its length, so the node spans exactly the copied characters.
                // System.arraycopy throws if the copy runs past the buffer.
                System.arraycopy(buf, 0, text.buffer, start, buf.length);
                TextNode tag3 = new TextNode();
                tag3.start = start;
                tag3.end = tag3.start + s.length();
                nodes.addElement(tag3);
                break;

            case 1: // end of document
                loop = false;
                break;
            }
        }
    }
    
    public CharSource text;
    public ModCountVector nodes;
}
