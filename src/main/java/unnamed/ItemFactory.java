/*
 * Maps an item type to a new list entry: 0 gives EmailAccount, 1 TimedItem, 7 ContactEntry, 8
 * IdEntry, and any other type a plain BaseItem. Types 7 and 8 are reported as neither contained
 * nor valid, and the three buffer hooks copy a BaseItem's status code into the buffer's tags.
 */
package unnamed;

public final class ItemFactory implements EntrySource
{
    public final ListItem getEntry(int p_item_type)
    {
        switch (p_item_type) {
            case 0:  {
                EmailAccount eme = new EmailAccount();
                eme.kind = p_item_type;
                return eme;
            }

            case 1:  {
                TimedItem item = new TimedItem();
                item.kind = p_item_type;
                return item;
            }

            // ContactEntry and IdEntry do not extend BaseItem, so no kind is set for them.
            case 7: {
                return new ContactEntry();
            }

            case 8: {
                return new IdEntry();
            }

            default: {
                BaseItem message = new BaseItem();
                message.kind = p_item_type;
                return message;
            }
        }
    }

    public final void updateEntry(ListItem p_item, RecipientState p_buffer)
    {
        if (p_item instanceof BaseItem) {
            BaseItem msg = (BaseItem)p_item;
            // Tags become a one-element array holding the decimal status code, so status 2 gives
            // {"2"}; an entry that is not a BaseItem leaves the buffer as it is.
            p_buffer.tags = new String[] { String.valueOf(msg.statusCode) };
        }
    }

    public final RecipientState newBuffer()
    {
        RecipientState buffer = new RecipientState();
        buffer.content = new Uuid();
        return buffer;
    }

    public final boolean containsEntry(int p_item_type)
    {
        return !(p_item_type == 7 || p_item_type == 8);
    }

    public final boolean isValid(int p_item_type)
    {
        return !(p_item_type == 7 || p_item_type == 8);
    }

    public final void saveEntry(ListItem p_item, RecipientState p_buffer)
    {
        if (p_item instanceof BaseItem) {
            BaseItem msg = (BaseItem)p_item;
            p_buffer.tags = new String[] { String.valueOf(msg.statusCode) };
        }
    }

    public final void loadEntry(ListItem p_item, RecipientState p_buffer)
    {
        if (p_item instanceof BaseItem) {
            BaseItem msg = (BaseItem)p_item;
            p_buffer.tags = new String[] { String.valueOf(msg.statusCode) };
        }
    }

    public final void flush()
    {
    }
}
