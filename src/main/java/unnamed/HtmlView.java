/*
 * Lays a parsed document out as positioned boxes in renderedItems, and paints those boxes when a
 * paint event arrives. Layout walks document.nodes once. Characters and text runs are measured
 * with the current font and placed at the cursor of the innermost FlowBlock, wrapping at word
 * breaks or splitting a word by characters. Start tags push blocks or tag handlers onto the
 * TextSlot stacks, and end tags pop them. Widgets for backgrounds, links and inputs live in
 * children and are reused by position through widgetCount. setDocument and layout both take
 * GameMidlet.lock, so clearing and refilling renderedItems never interleave.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lays the parsed HtmlDocument out into a flat list of HtmlBox entries and paints them. Form
 * widgets (background styles, link regions, inputs) live in children and are matched to tags by
 * the order the tags appear.
 */
public class HtmlView extends DataForm
{
	/**
	 * Supplies the option model for "list" inputs when their widget is first created; while null,
	 * the choice gets null options.
	 */
	public ModelSource formSource;
	/**
	 * Left and top offset the root block's origin, left and right narrow its width, and bottom is
	 * added to contentHeight.
	 */
	public Insets margins;
	public HtmlView() 
	{
		super(new NullLayout());
		renderedItems = new ModCountVector();
		margins = new Insets();
		refreshAll();
		
		try 
		{
			// Failure is only printed here; the constructor still completes.
			setDocument(new HtmlDocument());
			
		}catch(DataException ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Layout output in document order: text slices, images, bullets and start and end markers for
	 * font, bold and link tags. Painting walks it in the same order.
	 */
	private ModCountVector renderedItems;
	private HtmlDocument document;	
	/**
	 * Reset at the start of each layout and bumped on every line end, including the root's final
	 * one.
	 */
	public int wrapCount;
	
	/**
	 * Children and items are cleared and focus reset before parsing, so a null doc leaves zero
	 * height and no widgets. Any exception from parse or layout is printed and rethrown as
	 * DataException. The width given here is bounds.width minus 12, while the event handlers use
	 * minus 8.
	 */
	public final void setDocument(HtmlDocument doc) throws DataException
	{
		// Under the lock painting holds, as layout is: a layout running on another thread must not
		// see the items cleared and the document swapped halfway.
		synchronized (GameMidlet.lock)
		{
			try 
			{
				children.removeAllElements();
				renderedItems.removeAllElements();
				focusIndex = 0;
				if(doc == null)
				{
					contentHeight = 0;
					return;
				}
				document = doc;
				doc.parse();
				// A hidden view skips layout here, leaving it to later calls such as the add event
				// in handleEvent.
				if(!visible) return;
			
				layout(null, bounds.width - 12);
				if(scrollOwner != null) scrollOwner.updateScroll();
				this.repaint();
			}catch (Exception ex) 
			{
				ex.printStackTrace();
				throw new DataException();
			}
		}
	}
	
	
	
	public void layout(GraphicsWrapper g, int width) 
	{
		// Under the lock painting holds: setDocument on the event thread and a relayout from a
		// reply's thread would otherwise clear and fill renderedItems at once.
		synchronized (GameMidlet.lock)
		{
			layoutItems(g, width);
		}
	}

	private void layoutItems(GraphicsWrapper g, int width)
	{
		// This early return also skips the listener notification at the end.
		if(!added) return;
		wrapCount = 0;
		if(document == null) contentHeight = 0;
		else
		{
			int widgetCount = 0;
			// A focus target is picked only when no widgets exist yet, as right after setDocument
			// cleared children; a relayout keeps the current focus.
			boolean shouldFocus = children.size() == 0;
			renderedItems.removeAllElements();
			
			// Hold the [start, end) text ranges of the words in the current segment, grown by
			// growIntArray as breakCount climbs.
			int[] rowStart = new int[20];
			int[] rowEnd = new int[20];
			
			// The root block's height grows with each endLine and becomes contentHeight.
			FlowBlock root = new FlowBlock();
			root.bounds = new Rect(bounds);
			root.bounds.height = 0;
			root.bounds.x = margins.left;
			root.bounds.y = margins.top;
			root.bounds.width = width - margins.left - margins.right;
			root.cursor.x = root.bounds.x;
			TextSlot text = new TextSlot();
			int y = scrollY;
			
			text.font = FontCache.plainFont;
			// text.end is the stack of open blocks, whose top receives content; text.start holds
			// the open tag handlers.
			text.end.push(root);
			
			
			for(int i = 0; i < document.nodes.size(); ++i)
			{
				Metrics m = (Metrics)document.nodes.elementAt(i);
				// 1 is a single-character TextNode, 2 a TextNode range into document.text, 3 a
				// TagElement.
				switch(m.size)
				{
					case(1):
					{
						FlowBlock f = (FlowBlock)text.end.peek();
						TextNode  t = (TextNode)m;
						HtmlBox item = new HtmlBox();
						item.metrics = t;
						int w = text.font.charWidth(t.ch);
						initItem(item, f.cursor.x, f.cursor.y, text.font, w);
						f.cursor.x += w;
						f.addItem(item);
						
						if(text.group != null) text.group.add(item);
						renderedItems.addElement(item);
					}
					break;
					case(2):
					{					
						TextNode t = (TextNode)m;
						int s = t.start;
						int e = t.end;
						int segEnd;
						// Each pass cuts one segment [s, segEnd) that ends just after the first
						// newline or U+2029, or at e.
						for(; s < e; s = segEnd)
						{
							int breakCount = 0;
							boolean lb = false;
							char c;
							int tw;
							boolean isw;
							boolean nextline;
							int sdx = s;
							int bdx = s;
							segEnd = e;
							// A character is a break when it is at or below ' ' or in punctuation.
							// At a break, following spaces are skipped and the word range [bdx,
							// sdx) is recorded. For "ab cd" with s = 0 and e = 5, the break at 2
							// records [0,3) "ab ", and the final range is [3,5) "cd".
							while(sdx < e && !lb)
							{
								c = document.text.charAt(sdx);
								lb = (isw = c <= ' ' || isWordBreak(c)) && (c == '\n' || c == 0x2029); // new line
								if(isw && !lb)
								{
									if(sdx + 1 < e) ++sdx;
									//trim
									while(sdx + 1 < e && document.text.charAt(sdx) == ' ') sdx++;
									c = document.text.charAt(sdx);
									// A break followed by a newline, or one reaching the segment's
									// last character, ends the segment just past that point
									// instead of recording a word.
									nextline = c == '\n' || c == 0x2029 || sdx + 1 >= e;
									if(nextline)
									{
										lb = c == '\n' || c == 0x2029;
										sdx++;
										segEnd = sdx;
										continue;
									}
									rowStart = growIntArray(rowStart, breakCount+4);
									rowEnd = growIntArray(rowEnd, breakCount+4);
									rowStart[breakCount] = bdx;
									rowEnd[breakCount] = sdx;
									++breakCount;
									bdx = sdx;
								}
								else if(lb)
								{
									sdx++;
									segEnd = sdx;
									continue;
								}
								sdx++;
							}
							// The last range always runs from the last break to segEnd.
							rowStart = growIntArray(rowStart, breakCount+2);
							rowEnd = growIntArray(rowEnd, breakCount+2);
							rowStart[breakCount] = bdx;
							rowEnd[breakCount] = segEnd;
							++breakCount;						

							// When the whole segment fits in the line slot it becomes a single
							// item.
							tw = measureText(text, s, segEnd - s);
							FlowBlock block = (FlowBlock)text.end.peek();
							Rect ba = block.computeSlot();
							
							if(block.cursor.x + tw <= ba.x + ba.width)
							{
								// The length drops the trailing newline when lb is set: for "hi\n"
								// with s = 0 and segEnd = 3, the item covers 2 characters.
								HtmlBox item = createTextItem(s, segEnd - s - ((lb) ? 1 : 0), block.cursor.x, block.cursor.y, text.font, tw);
								block.addItem(item);
								if(text.group != null) text.group.add(item);
								renderedItems.addElement(item);
								block.cursor.x += tw;
								if(lb)
								{
									block.endLine();
									ba = block.computeSlot();
									block.cursor.x = ba.x;
									++wrapCount;
								}
							}
								else
							{							
								// Word-by-word wrap. block.spacing is the x where the pending, not
								// yet emitted run starts, and previous is that run's text index.
								// Words advance the cursor until one overflows; then the pending
								// run [previous, rowStart[ii]) is flushed and the line ended.
								block.spacing = block.cursor.x;
								
								int previous = rowStart[0];
								ba = block.computeSlot();
								
								for(int ii = 0; ii < breakCount; ++ii)
								{
									document.text.substring(rowStart[ii], rowEnd[ii]);
									tw = measureText(text, rowStart[ii], rowEnd[ii] - rowStart[ii]);
									if(block.cursor.x + tw <= ba.x + ba.width)
									{
										block.cursor.x += tw;
										continue;
									}
									else if(tw <= ba.width)
									{
										Font f = text.font;
										// If the last item is a FontTag start marker, the flushed
										// run uses that tag's font rather than text.font.
										if(renderedItems.size() > 0)
										{
											HtmlBox item;
											if((item = (HtmlBox)renderedItems.lastElement()) != null && item.metrics instanceof FontTag)
											{
												FontTag fontTag = (FontTag)item.metrics;
												f = fontTag.font;
											}
										}
										
										HtmlBox itemd = createTextItem(previous, rowStart[ii] - previous, block.spacing, block.cursor.y, f, block.cursor.x - block.spacing);
										block.addItem(itemd);
										if(text.group != null) text.group.add(itemd);
										renderedItems.addElement(itemd);										
										block.endLine();
										++wrapCount;
										ba = block.computeSlot();
										block.spacing = ba.x;
										block.cursor.x = ba.x + tw;
										previous = rowStart[ii];
										continue;
									}
									
									// look below the floats for a line wide enough for the word
									boolean reverse = false;
									boolean done = false;
									Rect s1 = new Rect();
									Point search = new Point();
									search.x = block.cursor.x;
									search.y = block.cursor.y;
									ModCountVector fl = new ModCountVector(block.floats);
									
									// Steps down one font height at a time. Floats not covering
									// search.y are dropped from the copy fl, and a left-aligned
									// float (align 1) pushes s1.x past its right edge plus 2. The
									// loop stops once s1 is wider than the word, or when no floats
									// remain.
									while(!done)
									{
										s1.x = block.bounds.x;
										s1.y = search.y;
										s1.width = block.bounds.width;
										VectorCursor vc = fl.newCursor();
										while(vc.hasNext())
										{
											HtmlBox li = (HtmlBox)vc.next();
											if(!(li.bounds.y <= search.y && search.y < li.bounds.y + li.bounds.height)) 
											{ 									
												vc.remove();
												continue;
											}
											if(li.align == 1)
											{
												s1.x =  Math.max(s1.x, li.bounds.x+li.bounds.width) + 2;
												s1.width = block.bounds.width - s1.x;
											}
											else
											{
												s1.width =  Math.min(s1.x + s1.width, s1.x) - s1.x;
											}
											
										}
										search.y += text.font.getHeight();
										if(s1.width > tw)
										{
											reverse = true;
											done = true;
										}
										else if(fl.size() == 0) done = true;
									}
									
									// A wide enough line was found: the pending run is flushed
									// with width 0, the line is raised to reach it, and the word
									// starts at s1.
									if(reverse)
									{									
										HtmlBox textItem = createTextItem(previous, rowStart[ii] - previous, block.spacing, block.cursor.y, text.font, 0);
										block.addItem(textItem);
										if(text.group != null) text.group.add(textItem);
										block.raiseLineHeight(search.y - block.cursor.y);
										renderedItems.addElement(textItem);										
										block.endLine();
										++wrapCount;
										block.cursor.x = s1.x + tw;
										block.cursor.y = s1.y;
										block.spacing = s1.x;
										previous = rowStart[ii];
									}
									else
									{
										// No line is wide enough, so the word is split by
										// characters. Each pass extends index while the piece from
										// cursorStart still fits. A piece that is not the last
										// flushes [previous, index) and ends the line; the last
										// piece is emitted and the loop breaks.
										int max = rowEnd[ii];
										int cursor = previous;
										int index = rowStart[ii];
										ba = block.computeSlot();
										while(cursor < max)
										{
											cursor = index;
											int cursorStart = index;
											while(index < max && block.cursor.x + measureText(text, cursorStart, index - cursorStart + 1) <= ba.x + ba.width)
											{
												++index;
											}
											
											// At least one character is taken even when none fits,
											// so every pass makes progress.
											if(index == cursorStart) ++index;
											
											if(index == max)
											{
												int endSliceIndex = Math.min(index, max);
												int w2 = measureText(text, cursorStart, endSliceIndex - cursorStart);
												// The item spans from previous, so it also carries
												// any pending text before the word, minus a trailing
												// newline when lb is set.
												HtmlBox textItem = createTextItem(previous, endSliceIndex - previous - ((lb) ? 1 : 0), block.spacing, block.cursor.y, text.font, w2);
												block.addItem(textItem);
												if(text.group != null) text.group.add(textItem);
												renderedItems.addElement(textItem);										
												block.spacing = ba.x + w2;
												block.cursor.x = block.spacing;
												// previous moves past this word, so the tail check
												// after the word loop sees only the later text.
												previous = rowEnd[ii];
												break;													
											}
											else
											{
												HtmlBox textItem = createTextItem(previous, index - previous, block.spacing, block.cursor.y, text.font, measureText(text, previous, index - previous));
												block.addItem(textItem);
												if(text.group != null) text.group.add(textItem);
												renderedItems.addElement(textItem);									
												block.endLine();
												++wrapCount;
												ba = block.computeSlot();
												block.spacing = ba.x;
												block.cursor.x = ba.x;
												previous = index;
												continue;												
											}
										}
										continue;
										
									}
								}
								
								
								// The pending run left after the last word is emitted; after a
								// newline it drops that character and ends the line.
								if(previous < segEnd)
								{
									if(lb)
									{
										HtmlBox itemd = createTextItem(previous, segEnd-1 - previous, block.spacing, block.cursor.y, text.font, block.cursor.x - block.spacing);
										block.addItem(itemd);
										if(text.group != null) text.group.add(itemd);
										renderedItems.addElement(itemd);										
										block.endLine();
										++wrapCount;
										ba = block.computeSlot();
										block.cursor.x = ba.x;
										block.spacing = ba.x;											
									}
									else 
									{									
										HtmlBox item2 = createTextItem(previous, segEnd - previous, block.spacing, block.cursor.y, text.font, block.cursor.x - block.spacing);
										block.addItem(item2);
										if(text.group != null) text.group.add(item2);
										renderedItems.addElement(item2);
									}
								}
							}
						}
					}
					break;
					
					case(3):
					{
						TagHandler tag = null;
						TagElement ute = (TagElement)m;
						// Type 1 is a start tag; anything else is handled as an end tag, matched
						// by name against the handler on top of text.start.
						if(ute.type == 1)
						{
							if("div".equals(ute.name))
							{
								String bw;
								int alAction;
								String w = ute.attributes().getString("width".hashCode(), "");					
								bw = ute.attributes().getString("background".hashCode(), "");
								String al;
								// "left" maps to 1, "center" to 3 and any other value to 2.
								if((al = ute.attributes().getString("align".hashCode(), "left")).equals("left")) alAction = 1;
								else if(al.equals("center")) alAction = 3;
								else alAction = 2;
								
								FlowBlock b2 = (FlowBlock)text.end.peek();
								Rect area = b2.computeSlot();
								int divWidth;
								// "50%" of a 200-pixel slot gives 100, and a plain number is taken
								// as pixels. An unparsable value gives -1, which is passed on to
								// newIndentedChild.
								if(w.endsWith("%"))
								{
									if((divWidth = RuntimeUtils.parseInt(w.substring(0, w.length()-1), -1)) != -1 )
									{
										divWidth = (divWidth * area.width) / 100;
									}
								}
								else divWidth = RuntimeUtils.parseInt(w, -1);
								FlowBlock indented = b2.newIndentedChild(alAction, divWidth, ute.attributes().getInt("inset".hashCode(), 0));	
								indented.text = ute.attributes().getString("id".hashCode(), "");
								text.end.push(indented);
								
								// The ColorStyle at position widgetCount is reused or created, and
								// everything after the first character is parsed as hex,
								// defaulting to 0xFFFFFF. "#ff0000" gives 0xFF0000.
								if(!bw.equals(""))
								{
									ColorStyle cs;
									if(children.size() <= widgetCount)
									{
										children.addElement(cs = new ColorStyle());
									}
									else
									{
										cs = (ColorStyle)children.elementAt(widgetCount);
									}
									int color = RuntimeUtils.parseHexInt(bw.substring(1), 0xFFFFFF);
									cs.color = color;
									cs.focusable = false;
									indented.listener = cs;
									++widgetCount;
									
								}
								
								
								tag = new BlockTag();
								
							}
							else if("img".equals(ute.name))
							{
								String src = ute.attributes().getString("src".hashCode(), "");
								
								ImageNode node = new ImageNode();
								// The image wraps first when its width would reach the slot's
								// right edge; it then sits 3 px right of the cursor, and the
								// cursor advances by the width plus 6.
								node.image = ImageTools.createImage(src);
								node.bounds.width = node.image.getWidth();
								node.bounds.height = node.image.getHeight();
								FlowBlock block = (FlowBlock)text.end.peek();
								Rect ba = block.computeSlot();
								if(block.cursor.x + node.image.getWidth() >= ba.x + ba.width)
								{
									block.endLine();
									++wrapCount;
								}
								
								HtmlBox item = new HtmlBox();
								item.metrics = node;
								item.bounds.x = block.cursor.x + 3;
								item.bounds.y = block.cursor.y;
								item.bounds.width = node.image.getWidth();
								item.bounds.height = node.image.getHeight();
								item.descent = -1;
								
								block.cursor.x += item.bounds.width + 6;
								block.addItem(item);
								renderedItems.addElement(item);	
							}
							else if("font".equals(ute.name))
							{
								HtmlBox item = new HtmlBox();
								FontTag fontTag = new FontTag();
								// Style 1 with the size attribute, defaulting to 0. This item is
								// the start marker; the end tag adds a second item with type 2.
								fontTag.style = 1;
								fontTag.size = ute.attributes().getInt("size".hashCode(), 0);
								item.metrics = fontTag;
								renderedItems.addElement(item);	
								tag = fontTag;
								String c = ute.attributes().getString("color".hashCode(), "");
								// The colour is hex, with or without a leading "#". Anything
								// else leaves the text's colour as it is.
								int color = ColorUtil.parseColor(c, -1);
								// parseColor's default of -1 signals an absent or bad colour,
								// which leaves hasColor false.
								if(color >= 0)
								{
									fontTag.hasColor = true;
									fontTag.color = color;
								}
								
								
							}
							else if("b".equals(ute.name))
							{
								HtmlBox item = new HtmlBox();
								FontTag fontTag = new FontTag();
								fontTag.style = 2;
								fontTag.size = 1;
								item.metrics = fontTag;
								renderedItems.addElement(item);	
								tag = fontTag;								
							}
							else
							{
								if("br".equals(ute.name))
								{
									int size = ute.attributes().getInt("size".hashCode(), 0);
									FlowBlock block = (FlowBlock)text.end.peek();
									block.newLine(size);
								}
								else if("ul".equals(ute.name))
								{
									FlowBlock block = (FlowBlock)text.end.peek();
									block.endLine();
									block.newLine(0);
									++wrapCount;
								}
								else if("li".equals(ute.name))
								{
									// The child block takes the width attribute (default -1). The
									// bullet is placed at the child's origin but added to the
									// parent b2, then the child is shifted right by the bullet
									// width plus 2 and narrowed by the same amount.
									int listWidth = ute.attributes().getInt("width".hashCode(), -1);
									String al;
									int alAction;
									if((al = ute.attributes().getString("align".hashCode(), "left")).equals("left")) alAction = 1;
									else alAction = 2;								
									FlowBlock b2 = (FlowBlock)text.end.peek();
									FlowBlock indented = b2.newChild(alAction, listWidth);
									HtmlBox item = new HtmlBox();
									
									item = initItem(item, indented.bounds.x, indented.bounds.y, text.font, 0);
									item.bounds.width = text.font.stringWidth("•");
									item.metrics = TextNode.of('•');
									b2.addItem(item);
									renderedItems.addElement(item);										
									indented.bounds.x += item.bounds.width + 2;
									indented.cursor.x = indented.bounds.x;
									indented.bounds.width -= (item.bounds.width + 2);
									indented.text = ute.attributes().getString("id".hashCode(), "");
									text.end.push(indented);
									tag = new BlockTag();							
									
								}
								else if("a".equals(ute.name))
								{
									// The LinkTag start item goes to both renderedItems and the
									// block. The LinkRegion at widgetCount gets the tag's link, id
									// and href, and onItemFocused acts on an id of "link".
									tag = new LinkTag();
									HtmlBox item = new HtmlBox();
									item.metrics = tag;
									renderedItems.addElement(item);	
									FlowBlock block = (FlowBlock)text.end.peek();
									
									block.addItem(item);
									LinkRegion region;
									if(children.size() <= widgetCount)
									{
										children.addElement(region = new LinkRegion());
									}
									else
									{
										region = (LinkRegion)children.elementAt(widgetCount);
									}
									region.setLink(((LinkTag)tag).link);
									region.id = ute.attributes().getString("id".hashCode(), "");
									region.href = ute.attributes().getString("href".hashCode(), "");
									++widgetCount;
								}
								else if("input".equals(ute.name))
								{
									int width2;
									FlowBlock b2 = (FlowBlock)text.end.peek();
									Rect ba = b2.computeSlot();
									String w = ute.attributes().getString("facade".hashCode(), "");
									// Width is scaled by the slot width over 105, minus three
									// space widths. Width 50 on a 210 px slot with a 4 px space
									// gives 100 - 12 = 88; without the attribute the width is 200.
									if((width2 = ute.attributes().getInt("width".hashCode(), -1)) != -1)
									{
										int cc = (text.font.charWidth(' ') * 3);
										width2 = (width2 * ba.width) / 105 - cc;
									}
									else width2 = 200;
									if(b2.cursor.x + width2 >= ba.x + ba.width)
									{
										b2.endLine();
										++wrapCount;
									}
									
									HtmlBox item = new HtmlBox();
									item.bounds.x = b2.cursor.x;
									item.bounds.y = b2.cursor.y;
									item.bounds.width = width2;
									// The box extends 3 px beyond the font's baseline part and 3
									// px beyond its descent.
									item.bounds.height = text.font.getBaselinePosition() + 3;
									item.descent = text.font.getHeight() - text.font.getBaselinePosition() + 3;
									
									b2.cursor.x += item.bounds.width + 6;
									b2.addItem(item);
									FormItem f = null;
									// A widget is created only the first time this position is
									// reached, with its kind chosen by the type attribute. Its id
									// is the hash of the id attribute, and a non-empty facade
									// switches the text and password type from 0 to TYPE_NONE.
									if(children.size() <= widgetCount)
									{										
										String cType = ute.attributes().getString("type".hashCode(), "");
										String label = ute.attributes().getString("label".hashCode(), "");
										int id = ute.attributes().getString("id".hashCode(), "").hashCode();
										if("text".equals(cType))
										{
											f = FormItem.createTextWithValue(id, "", w, (w.equals("") ? 0 : AbstractItemModel.TYPE_NONE));
										}
										else if("password".equals(cType))
										{
											f = FormItem.createPassword(id, "", w, (w.equals("") ? 0 : AbstractItemModel.TYPE_NONE));
										}
										else if("checkbox".equals(cType))
										{
											f = FormItem.createToggle(id, label);
										}
										else if("list".equals(cType))
										{
											OptionSet options = null;
											if(formSource != null)options = formSource.getModel();
										
											f = FormItem.createChoice(id, "", options);
											f.disabled = true;
										}
										else f = FormItem.createCommand(id, label);
										
										new Insets(1,1,1,1);
										children.addElement(f);
									}
									else
									{
										f = (FormItem)children.elementAt(widgetCount);
									}
									int index = ute.attributes().getString("id".hashCode(), "").hashCode();
									// The widget shares the layout item's bounds object, so it
									// moves with the box on relayout.
									f.bounds = item.bounds;
									f.setBounds2(item.bounds);
									++widgetCount;
								
								}
								
							}
							// Start tags that have a handler are pushed, then told handle(1); end
							// tags pop it and call handle(2).
							if(tag != null) 
							{
								text.start.push(tag);
								tag.handle(1, text);
							}
						}
						else
						{
							// Null when no handler is open.
							tag = (text.start.size() == 0) ? null : (TagHandler)text.start.peek();
							
							if("div".equals(ute.name))
							{
								text.start.pop();
								tag.handle(2, text);
							}
							else if("font".equals(ute.name) || "b".equals(ute.name))
							{
								HtmlBox item = new HtmlBox();
								item.metrics = tag;
								item.type = 2;
								renderedItems.addElement(item);	
								text.start.pop();
								tag.handle(2, text);						
							}
							else if("li".equals(ute.name))
							{
								text.start.pop();
								tag.handle(2, text);
								FlowBlock block = (FlowBlock)text.end.peek();						
								block.endLine();
								block.newLine(0);
								++wrapCount;						
							}
							else if("a".equals(ute.name))
							{
								// The link's end marker is placed at the current cursor, so the
								// link spans from its start item to this point.
								HtmlBox item = new HtmlBox();
								item.metrics = tag;
								item.type = 2;
								renderedItems.addElement(item);	
								text.start.pop();
								tag.handle(2, text);
								FlowBlock block = (FlowBlock)text.end.peek();
								item.bounds.x = block.cursor.x;
								item.bounds.y = block.cursor.y;
								item.bounds.height = text.font.getBaselinePosition() + 3;
								item.descent = text.font.getHeight() - text.font.getBaselinePosition() + 3;
							}
							
							
						}
						
					}
					break;
				}
			}
			
			// Closes the last open line so that root.bounds.height includes it.
			root.endLine();
			++wrapCount;
			if(renderedItems.size() > 0)
			{
				HtmlBox item = (HtmlBox)renderedItems.lastElement();
				// Root height plus the bottom margin; 0 when the layout produced no items.
				contentHeight = root.bounds.height + margins.bottom;
					
			}
			else
			{
				contentHeight = 0;
			}
			
			if(shouldFocus)
			{
				// The first child that is both visible and focusable gets focus.
				for(int i = 0; i < children.size(); ++i)
				{
					Component m = (Component)children.elementAt(i);
					if(m.visible && m.focusable)
					{
						focus(m);
						focusIndex = i;
						break;
					}
				}
			}
			
			refreshAll();
		}
		if(listener != null)
		{
			// Sent after every completed layout, which means only while the view is added.
			listener.handleEvent(90006, 1002, 0, 0, null, null, null);
		}
	}
	
	/**
	 * The item refers to the range [start, start+len) of document.text rather than holding its own
	 * characters.
	 */
	private HtmlBox createTextItem(int start, int len, int x, int y, Font font, int w)
	{
		TextNode t = new TextNode();
		t.start = start;
		t.end = start + len;
		HtmlBox item = new HtmlBox();
		initItem(item, x, y, font, w);
		item.metrics = t;		
		return item;
	}
	
	/**
	 * Height is the font's baseline position and descent is the rest of the font height, so the
	 * two add up to one text line.
	 */
	private static HtmlBox initItem(HtmlBox item, int x, int y, Font f, int width)
	{
		item.bounds.x = x;
		item.bounds.y = y;
		item.bounds.width = width;
		item.bounds.height = f.getBaselinePosition();
		item.descent = f.getHeight() - f.getBaselinePosition();		
		return item;
	}
	/**
	 * Break characters used in addition to anything at or below ' '.
	 */
	private static final char[] punctuation = new char[]{' ', '.', ',', ';', '-', '!', '?', '~', '%', '&', '+', '-', '='};
	/**
	 * Scratch space shared by measuring and painting; it grows but never shrinks.
	 */
	private char[] buffer = new char[1024];
	
	/**
	 * Copies count characters from start into buffer and measures them with text.font. A count of
	 * 1024 or more grows the buffer first.
	 */
	private int measureText(TextSlot text, int start, int count)
	{
		if(count >= buffer.length)
		{
			buffer = growCharArray(buffer, count+50);
		}
		document.text.getChars(start, start + count, buffer, 0);
		
		return text.font.charsWidth(buffer, 0, count);
	}
    private static boolean isWordBreak(char value)
    {
	   for(int i = 0; i < punctuation.length; ++i) 
	   {
	   	  if(value == punctuation[i]) return true;
	   }
	   return false;
    }
    /**
     * Adds 5 slots when index+1 exceeds the length. Callers pass breakCount+4, so a length-20
     * array grows to 25 once breakCount reaches 16.
     */
    private static int[] growIntArray(int[] array, int index)
    {
    	if(index + 1 > array.length) 
    	{
    		array = RuntimeUtils.resizeIntArray(array, array.length + 5);
    	}
    	return array;
    }
    /**
     * Grows to index+5 once index+1 reaches the current length.
     */
    private static char[] growCharArray(char[] array, int index)
    {
    	if(index + 1 >= array.length) 
    	{
    		array = RuntimeUtils.resizeCharArray(array, index + 5);
    	}
    	
    	return array;
    }
    
    /**
     * Focusing a LinkRegion with id "link" sends command 0xFFFFFF01 with its href instead of the
     * normal focus handling; every other item goes to super.
     */
    public final void onItemFocused(Component item)
    {
	    	if(item instanceof LinkRegion)
	    	{
	    		LinkRegion region = (LinkRegion)item;
	    		if(!"link".equals(region.id))
	    		{
	    			super.onItemFocused(item);
	    			return;
	    		}
	    		GameMidlet.getInstance().command(0xFFFFFF01, region.href);
	    	}
	    	else
	    	{
	    		super.onItemFocused(item);
	    		return;
	    	}
	    	
    }
    
	public int handleEvent(int event, int arg1, int arg2, int arg3, Object obj1, Object obj2, Object obj3)
	{
		switch(event)
		{
			case(30002):
			{
				super.handleEvent(event, arg1, arg2, arg3, obj1, obj2, obj3);
				// Relayout with bounds.width minus 8 after the base class has handled the event.
				layout(null, bounds.width - 8);
			}
			break;
			case(30003):
			{
				// Painting: the listener is told first (190001, with the graphics and this view),
				// then super paints, then each item is drawn offset by -scrollY.
				GraphicsWrapper g = (GraphicsWrapper)obj1;
				if(listener != null) listener.handleEvent(90006, 190001, 0, 0, g, this, null);
				super.handleEvent(event, arg1, arg2, arg3, obj1, obj2, obj3);
				
				HtmlView cr = this;
				GraphicsWrapper paint = g;
				int topLevelOffsetY = -cr.scrollY;
				int topLevelOffsetX = 0;
				
				paint.setFont(FontCache.plainFont);
				paint.setColor(0);
				for(int i = 0; i < cr.renderedItems.size(); ++i)
				{
					HtmlBox itemRef;
					
					switch((itemRef = (HtmlBox)cr.renderedItems.elementAt(i)).metrics.size)
					{
						case(1):
						case(2):
						{
							// Text items lying wholly above the top or below bounds.height after
							// scrolling are skipped.
							if(!((itemRef.bounds.y + itemRef.bounds.height - cr.scrollY >= 0) && (itemRef.bounds.y - cr.scrollY <= cr.bounds.height))) continue;
							
							TextNode textSlice = (TextNode)itemRef.metrics;
							if(textSlice.size == 1)
							{
								// Antialiasing draws a brightened copy one pixel to the right,
								// then the real colour on top.
								if(paint.antialias) 
								{
									int color = paint.graphics.getColor();
									char letter = textSlice.ch;
									int px = topLevelOffsetX + itemRef.bounds.x;
									int py = topLevelOffsetY + itemRef.bounds.y + itemRef.bounds.height - itemRef.descent;
		
									paint.graphics.setColor(GraphicsWrapper.brighten(color));
									paint.graphics.drawChar(letter, px + 1, py, Graphics.BASELINE | Graphics.LEFT);

									paint.graphics.setColor(color);
									paint.graphics.drawChar(letter, px, py, Graphics.BASELINE | Graphics.LEFT);									
								}
								else
								{
									int px = topLevelOffsetX + itemRef.bounds.x;
									int py = topLevelOffsetY + itemRef.bounds.y + itemRef.bounds.height - itemRef.descent;
		
									paint.graphics.drawChar(textSlice.ch, px, py, Graphics.BASELINE | Graphics.LEFT);
								}
								
							}
							else
							{
								if(textSlice.end - textSlice.start != 0) 
								{
									if(textSlice.end - textSlice.start > buffer.length)
									{
										buffer = growCharArray(buffer, textSlice.end - textSlice.start+50);													
									}											
									document.text.getChars(textSlice.start, textSlice.end, buffer, 0);
									// Every '\r' in the buffer is drawn as a space.
									for(int ii = 0; ii < buffer.length; ++ii)
									{
										if(buffer[ii] == '\r') buffer[ii] = ' ';
									}

									if(paint.antialias) 
									{
										int color = paint.graphics.getColor();
										char[] chars = buffer;
										int length = textSlice.end - textSlice.start;
										int px = topLevelOffsetX + itemRef.bounds.x;
										int py = topLevelOffsetY + itemRef.bounds.y + itemRef.bounds.height - itemRef.descent;
			
										paint.graphics.setColor(GraphicsWrapper.brighten(color));
										paint.graphics.drawChars(chars, 0, length, px + 1, py, Graphics.BASELINE | Graphics.LEFT);

										paint.graphics.setColor(color);
										paint.graphics.drawChars(chars, 0, length, px, py, Graphics.BASELINE | Graphics.LEFT);									
									}
									else
									{
										paint.graphics.drawChars(
											buffer, 0, textSlice.end - textSlice.start, 
											topLevelOffsetX + itemRef.bounds.x, 
											topLevelOffsetY + itemRef.bounds.y + itemRef.bounds.height - itemRef.descent, 
											Graphics.BASELINE | Graphics.LEFT);
									}
								}
							}
						}
						break;
						
						case(3):
							Metrics m = itemRef.metrics;
						break;								
						case(4):
						{									
							TagHandler handler = (TagHandler)itemRef.metrics;
							// Tag items are skipped off screen only when their handler is visible;
							// otherwise render is always called.
							if(handler.visible)
							{
								if((itemRef.bounds.y + itemRef.bounds.height - cr.scrollY < 0) || (itemRef.bounds.y - cr.scrollY > cr.bounds.height)) continue;
							}
							handler.render(paint, 0, topLevelOffsetY, itemRef);
							
						}
						break;

					}
				}
				
				
			}
			break;
			case(701002):
			{
				// Relayout and the 1002 notice happen only on the change from not added to added.
				boolean wasAdded = added;
				super.handleEvent(event, arg1, arg2, arg3, obj1, obj2, obj3);
				if(!wasAdded && added)
				{
					layout(null, bounds.width - 8);
				}
				if(!wasAdded && added && listener != null) listener.handleEvent(90006, 1002, 0, 0, null, null, null);
			}
			break;
			default: return super.handleEvent(event, arg1, arg2, arg3, obj1, obj2, obj3);
		}
		return 0;
	}
	
	/**
	 * Sets the size, relays out, and clamps scrollY. With contentHeight 500, height 200 and
	 * scrollY 350, the result is 300; a value at or below 0 becomes 0.
	 */
	public final int computeOffset(int width, int height)
	{
		bounds.width = width;
		bounds.height = height;
		layout(null, width - 8);
		if(scrollY <= 0) scrollY = 0; else
		if(scrollY + bounds.height >= contentHeight) scrollY = contentHeight - bounds.height;
		return scrollY;
	}
	/**
	 * Runs a full layout at size.width minus 8 and reports that width with the resulting
	 * contentHeight.
	 */
	public Size getPreferredSize(Size size)
	{
		Size s = new Size();
		layout(null, size.width - 8);		
		s.width = size.width - 8;
		s.height = contentHeight;
		return s;
	}	
	
}
