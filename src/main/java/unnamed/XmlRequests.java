/*
 * Builds protocol requests as XML text in pooled ByteBuffers: acquire takes a buffer from an
 * ObjectPool created with 5 and clears it, each build method appends one element, and the caller
 * hands the buffer back through release once it is sent. Values appended directly go through
 * escape, while the XmlWriter helpers escape or Codec-encode their own values.
 */
package unnamed;

public final class XmlRequests
{
    private static ObjectPool pool = new ObjectPool(5);
    private static Class izClass;

    public static ByteBuffer acquire()
    {
        // The pool hands out instances of class "ByteBuffer"; the Class object is looked up once and
        // cached in izClass.
        ByteBuffer buffer = (ByteBuffer)pool.acquire(izClass == null ? (izClass = classFor("unnamed.ByteBuffer"))
                                                    : izClass);
        // reset empties a reused buffer so the previous request's bytes do not carry over into
        // this one.
        buffer.reset();
        return buffer;
    }

    public static ByteBuffer buildStart(String p_name, String p_type, int comp, String[] dh)
    {
        ByteBuffer buffer = acquire();
        buffer.append("<start name=\"");
        buffer.append(escape(p_name));
        buffer.append("\"");
        XmlWriter.writeAttr(buffer, "type", p_type);
        XmlWriter.writeIntAttr(buffer, "comp", 1);
        // dh must hold at least three entries; a null entry leaves that attribute out, since
        // writeAttr skips null values.
        XmlWriter.writeAttr(buffer, "dh1", dh[0]);
        XmlWriter.writeAttr(buffer, "dh2", dh[1]);
        XmlWriter.writeAttr(buffer, "dh3", dh[2]);
        buffer.append("/>");
        return buffer;
    }

    public static ByteBuffer buildLogin(String p_name, String p_pass, String phone, String phoneCcode,
                                String p_version, boolean p_res, boolean p_rim)
    {
        // A null phone gets a fixed default device string; p_name, p_pass and phoneCcode must be
        // non-null because they are trimmed.
        if (phone == null) phone = "NokiaN93-1/20.0.041";
        if (p_version == null) p_version = "";
        ByteBuffer buffer = acquire();
        buffer.append("<login");
        XmlWriter.writeAttr(buffer, "app_ver", p_version);
        XmlWriter.writeBoolAttr(buffer, "rim", p_rim);
        XmlWriter.writeBoolAttr(buffer, "init", true);
        XmlWriter.writeBoolAttr(buffer, "res", p_res);
        XmlWriter.writeAttr(buffer, "sms", "false");
        XmlWriter.writeAttr(buffer, "mi", "1");
        buffer.append(">");
        XmlWriter.writeElement(buffer, "name", p_name.trim());
        XmlWriter.writeElement(buffer, "pass", p_pass.trim());
        // Only phone goes through the Codec-encoded element form; the other child elements are
        // escaped text.
        XmlWriter.writeBase64Element(buffer, "phone", phone.trim());
        XmlWriter.writeElement(buffer, "phone_ccode", phoneCcode.trim());
        buffer.append("</login>");
        return buffer;
    }

    public static ByteBuffer buildAlertSettings(String sid, boolean mailPush, int mailMax, boolean usrPush, int usrMax,
                                        boolean sysPush, int sysMax)
    {
        ByteBuffer buffer = acquire();
        // Produces an up element with one alert per type, mail, usr and sys, each carrying push as
        // 1 or 0 and its max count.
        buffer.append("<up sid=\"").append(escape(sid)).append("\">");
        buffer.append("<alert type=\"").append("mail").append("\"><set push=\"").append(mailPush ? "1" : "0")
              .append("\" max=\"").appendInt(mailMax).append("\"/></alert>");
        buffer.append("<alert type=\"").append("usr").append("\"><set push=\"").append(usrPush ? "1" : "0")
              .append("\" max=\"").appendInt(usrMax).append("\"/></alert>");
        buffer.append("<alert type=\"").append("sys").append("\"><set push=\"").append(sysPush ? "1" : "0")
              .append("\" max=\"").appendInt(sysMax).append("\"/></alert>");
        return buffer.append("</up>");
    }

    public static ByteBuffer buildProfile(String sid, int width, int height)
    {
        // Size is written as width x height, so 240 and 320 give "240x320"; type and info are
        // fixed to photo and url.
        String size = new StringBuffer().append(width).append("x").append(height).toString();
        String info = "url";
        String type = "photo";
        ByteBuffer buffer = acquire();
        buffer.append("<profile");
        XmlWriter.writeAttr(buffer, "sid", sid);
        buffer.append(">").append("<item");
        XmlWriter.writeAttr(buffer, "type", type);
        XmlWriter.writeAttr(buffer, "size", size);
        buffer.append("><info>");
        buffer.append(info);
        buffer.append("</info></item></profile>");
        return buffer;
    }

    public static ByteBuffer buildAck(String sid, String p_type, String p_xml_id)
    {
        // Each value is escaped, so an id such as a&b goes out as a&amp;b.
        return acquire().append("<ack sid=\"").append(escape(sid)).append("\"><alert type=\"").append(escape(p_type))
                        .append("\" id=\"").append(escape(p_xml_id)).append("\"/></ack>");
    }

    public static ByteBuffer buildLogout(String p_sid)
    {
        // A null sid gives an empty sid attribute rather than the text null.
        return acquire().append("<logout sid=\"").append(p_sid == null ? "" : escape(p_sid)).append("\"/>");
    }

    public static void release(ByteBuffer p_buffer)
    {
        // Callers must not touch the buffer after this, since acquire may hand it out again.
        pool.release(p_buffer);
    }

    public static ByteBuffer buildCcu(String p_sid, String p_id, int p_action, String p_external_mail,
                              Config config)
    {
        ByteBuffer buffer = acquire();
        String act;
        // Action 2 is Update, 3 is Del, and anything else is Add; Del sends only the attributes,
        // with no account fields.
        switch (p_action) {
            case 2:  act = "Update"; break;
            case 3:  act = "Del"; break;
            default: act = "Add";
        }

        // With no external mail given, the info attribute falls back to config key 2, the same
        // value sent in ea.
        if (p_external_mail == null) p_external_mail = config.getString(2, "");

        buffer.append("<ccu sid=\"").append(escape(p_sid)).append("\" id=\"").append(escape(p_id))
              .append(new StringBuffer().append("\" type=\"mail\" info=\"").append(escape(p_external_mail))
                                        .append("\" act=\"").append(act).append("\">").toString());

        if (p_action != 3) {
            XmlWriter.writeBase64Element(buffer, "an", config.getString(1, ""));
            XmlWriter.writeElement(buffer, "ea", config.getString(2, ""));
            XmlWriter.writeElement(buffer, "eu", config.getString(6, ""));

            String protocol;
            // Config key 3 holds either a negative protocol code or the protocol name itself: -5
            // picks pop or imap from key 23, -4 gives imapa, -3 gives popa, and anything else is
            // sent as the stored string. For -5 with key 23 at 1 or 3, key 8 is set to 1 before il
            // is written from it below, so the change shows in this request and stays in the
            // caller's Config.
            switch (config.getInt(3, 0)) {
                case -5:
                    switch (config.getInt(23, 0)) {
                        case 1:  {
                            protocol = "pop";
                            config.set(8, 1);
                            break;
                        }
                        case 2:  {
                            protocol = "imap";
                            break;
                        }
                        case 3:  {
                            protocol = "imap";
                            config.set(8, 1);
                            break;
                        }
                        default:  {
                            protocol = "pop";
                            break;
                        }
                    }
                    break;
                case -4:           {
                    protocol = "imapa";
                    break;
                }
                case -3:           {
                    protocol = "popa";
                    break;
                }
                default: {
                    protocol = config.getString(3, "");
                }
            }

            XmlWriter.writeElement(buffer, "st", protocol);
            XmlWriter.writeElement(buffer, "ip", config.getString(4, ""));
            XmlWriter.writeElement(buffer, "is", config.getString(5, ""));

            // ep carries the password (key 7) and pw the SMTP password (key 13), each with its pc
            // counter (keys 18 and 19).
            buffer.append("<ep pc=\"");
            // The pc counter is written in decimal, and the password itself is escaped text, not
            // Codec-encoded.
            buffer.append(String.valueOf(config.getLong(18, 0L)));
            buffer.append("\">");
            buffer.append(escape(config.getString(7, "")));
            buffer.append("</ep>");

            XmlWriter.writeElement(buffer, "il", config.getString(8, ""));
            XmlWriter.writeElement(buffer, "ss", config.getString(9, ""));
            XmlWriter.writeElement(buffer, "sa", config.getString(10, ""));
            XmlWriter.writeElement(buffer, "sp", config.getString(11, ""));
            XmlWriter.writeElement(buffer, "su", config.getString(12, ""));


            buffer.append("<pw pc=\"");
            buffer.append(String.valueOf(config.getLong(19, 0L)));
            buffer.append("\">");
            buffer.append(escape(config.getString(13, "")));
            buffer.append("</pw>");

            XmlWriter.writeElement(buffer, "sl", config.getString(14, ""));
            XmlWriter.writeElement(buffer, "as", config.getString(15, ""));
            XmlWriter.writeElement(buffer, "ds", config.getString(16, ""));
            XmlWriter.writeElement(buffer, "sd", config.getString(17, ""));
        }

        buffer.append("</ccu>");
        return buffer;
    }

    public static ByteBuffer buildCsu(String sid, String p_id, int p_action, int p_folder, String p_list)
    {
        String act;
        switch (p_action) {
            case 1:  act = "read"; break;
            case 2:  act = "unread"; break;
            case 3:  act = "del"; break;
            case 4:  act = "spam"; break;
            case 5:  act = "save"; break;
            // An unknown action returns null before any buffer is taken, so callers must check for
            // null and then have nothing to release.
            default: return null;
        }

        ByteBuffer buffer = acquire();
        buffer.append("<csu");
        XmlWriter.writeAttr(buffer, "sid", sid);
        XmlWriter.writeAttr(buffer, "id", p_id);
        buffer.append("><item");
        XmlWriter.writeAttr(buffer, "type", PushTask.folderName(p_folder));
        XmlWriter.writeAttr(buffer, "act", act);
        buffer.append(">");
        // p_list is used from its second character on, so ",a,b" gives "a,b"; an empty list
        // throws.
        buffer.append(p_list.substring(1));
        buffer.append("</item></csu>");
        return buffer;
    }

    /**
     * Replaces the five XML special characters with entities, so Tom & "Jo" becomes Tom &amp;
     * &quot;Jo&quot;; null returns null.
     */
    private static String escape(String val)
    {
        if (val == null) return null;
        StringBuffer sb = new StringBuffer(val.length());
        for (int i = 0; i < val.length(); ++i) {
            char c = val.charAt(i);
            switch (c) {
                case '&':  sb.append("&amp;"); break;
                case '<':  sb.append("&lt;"); break;
                case '>':  sb.append("&gt;"); break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so a missing class
     * makes acquire fail with an error.
     */
    private static Class classFor(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
