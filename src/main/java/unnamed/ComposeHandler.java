/*
 * Sends "ccr" list requests and "ccu" update requests through the registry and turns their replies
 * into queued events for the caller. Each send method stores a Request by id and asks for
 * approval. values holds the result event code and a reply mode, and args holds what handleRequest
 * later writes as XML. handleResponse matches a reply by its id attribute, then removes and closes
 * that request. A ccr reply gives either a status (rc, rm) or a vector of account Configs parsed
 * from item elements. A ccu reply gives a status together with the account that was sent.
 */
package unnamed;

public final class ComposeHandler extends RequestHandler {

	/**
	 * Reply element names this handler answers, returned by getCommandNames.
	 */
	private final static String[] handlerNames = { "ccr", "ccu" };

	public ComposeHandler() {
		// Registered under "handler.cc" so other code can find this instance.
		RuntimeUtils.setAttribute("handler.cc", this);
	}

	/**
	 * A list request of type "trigger" with info "M". Reply mode 200 means only rc and rm are
	 * read. The payload comes back as the third argument of the result event.
	 */
	public final PushTask sendTrigger(EventHandler owner, int requestCode, int code, Object payload)
	{
		Request request = new Request(this, 1);
		request.type = 1;
		request.priority = 11;
		request.timeoutSeconds = 30000;
		request.createStream();
		request.owner = owner;
		// retryCount carries 900001, which handleResponse uses as the event_lo of the result.
		// values[0] becomes its event_hi.
		request.retryCount = 900001;
		request.values = new int[]{ 2000, 200 };
		request.args = new Object[] { "trigger", "M", payload };
		storeRequest(request);
		requestApproval(request);
		return request.stream;
	}

	/**
	 * Same shape as sendTrigger, but the type is "code" and the sid goes in the info attribute.
	 * With no third arg, the result's third argument is null.
	 */
	public final PushTask sendCodeRequest(EventHandler owner, int requestCode, int code, String sid)
	{
		Request request = new Request(this, 1);
		request.type = 1;
		request.priority = 11;
		request.timeoutSeconds = 30000;
		request.createStream();
		request.owner = owner;
		request.retryCount = 900001;
		request.values = new int[]{ 9000, 200 };
		request.args = new Object[] { "code", sid, null };
		storeRequest(request);
		requestApproval(request);
		return request.stream;
	}

	public final PushTask sendMailRequest(EventHandler owner, int requestCode, int code)
	{
		Request request = new Request(this, 1);
		request.type = 1;
		request.priority = 11;
		request.timeoutSeconds = 30000;
		request.createStream();
		request.owner = owner;
		request.retryCount = 900001;
		// values[1] is 201, not 200, so the reply is parsed as a list of account items. args has
		// only two entries, so the trigger path in handleResponse reports a null third event
		// argument if an item of type "trigger" arrives.
		request.values = new int[]{ 1230001, 201 };
		request.args = new Object[] { "mail", "" };
		storeRequest(request);
		requestApproval(request);
		return request.stream;
	}

	/**
	 * Type 2 takes the update path. code becomes the result's event_hi, code2 is written into the
	 * ccu request, and the account is kept as payload so the reply event can return it.
	 */
	public final PushTask sendAccountInfo(EventHandler owner, int requestCode, int code, int code2, String sid, Config account)
	{
		Request request = new Request(this, 2);
		request.type = 2;
		request.priority = 12;
		request.timeoutSeconds = 30000;
		request.createStream();
		request.payload = account;
		request.owner = owner;
		request.retryCount = 900001;
		request.values = new int[]{ code, code2 };
		request.args = new Object[] { sid, account };
		storeRequest(request);
		requestApproval(request);
		return request.stream;
	}

	public final void handleRequest(Request request)
	{
		switch (request.type) {
			case 1: { // list
					// The session id is read when the request is written, not when it was created.
					String sid = registry.account.sessionId;
					String id = request.requestId;
					String type = (String)request.args[0];
					String info = (String)request.args[1];
					ByteBuffer acquire = XmlRequests.acquire();
					// Writes <ccr sid id type info/> with the values appended exactly as given.
					acquire.append("<ccr sid=\"").append(sid);
					acquire.append("\" id=\"").append(id);
					acquire.append("\" type=\"").append(type);
					acquire.append("\" info=\"").append(info);
					acquire.append("\"/>");
					registry.send(acquire);
				}
			break;

			default: { // update
					String sid = registry.account.sessionId;
					String id = request.requestId;
					int code2 = request.values[1];
					String accountId = (String)request.args[0];
					Config config = (Config)request.args[1];
					registry.send(XmlRequests.buildCcu(sid, id, code2, accountId, config));
				}
			break;
		}
	}

	public final boolean handleResponse(XmlReplyReader response)
	{
		Request request = null;
		// Only ccr and ccu replies are handled; any other name falls through and is reported as
		// consumed.
		if ("ccr".equals(response.getName())) {
			String id = response.getAttribute("id", "");
			request = findRequest(id);
			if (request != null) {
				// The request is removed before the result is built, so a second reply with the
				// same id finds nothing and only returns true.
				remove(id);
				request.close();

				Object data;
				int type = 0;
				int code = 0;
				String message = null;
				// qty sets the vector's starting capacity and, if 0, skips parsing; it does not
				// limit how many items are read.
				int quantity = response.getIntAttribute("qty", 0);
				// Reply mode 200 reports a status (type 1) with rc and rm and no data.
				if (request.values[1] == 200) {
					data = null;
					type = 1;
					quantity = 0;
					code = response.getIntAttribute("rc", 0);
					message = response.getAttribute("rm");
				}
				else
				{
					ModCountVector accounts = new ModCountVector(quantity);
					data = accounts;
					boolean first = true;
					// Items are read until next() returns something other than an "item" start
					// (2). For example, qty 5 with two items followed by a closing tag yields two
					// accounts.
					while (first && quantity != 0) {
						int index = response.next();
						if (index == 2 && "item".equals(response.getName())) {
							// A trigger item switches the result to a status event, so any
							// accounts parsed in the same reply are not reported.
							if ("trigger".equals(response.getAttribute("type", ""))) {
								type = 1;
								code = response.getIntAttribute("rc", 0);
								message = response.getAttribute("rm", "");
								response.next();
							}
							else
							{
								response.next();
								Config account = new Config();
								accounts.addElement(account);
								String accountName = response.readDecodedText("an");
								account.setString(1, accountName);
								// The account name is stored under key 1 and under 0x7fffffff.
								account.setString(0x7fffffff, accountName);
								account.setString(2, response.readText("ea"));
								account.setString(6, response.readText("eu"));
								response.readText("ep");
								String type2 = response.readText("st");
								String accountType;
								// st "popa" maps to "-3", and "imapa" and "exchange" map to "-4";
								// any other value is kept as is. Below, "pop", "imap" and
								// "exchange" overwrite key 3 with "-5", so "exchange" ends up as
								// "-5".
								if (type2.equals("popa")) {
									accountType = "-3";
								}
								else if (type2.equals("imapa")) {
									accountType = "-4";
								}
								else if (type2.equals("exchange")) {
									accountType = "-4";
								}
								else
								{
									accountType = type2;
								}
								account.setString(7, "");
								account.setString(3, accountType);
								if ("pop".equals(type2) || "imap".equals(type2) || "exchange".equals(type2)) {
									account.setString(3, "-5");
									account.setString(4, response.readText("ip"));
									account.setString(5, response.readDecodedText("is"));
									int serverType;
									// The server kind is 0 for pop and 2 for imap or exchange,
									// plus 1 when il is "1"; imap with il "1" stores 3 under key
									// 23.
									if ("pop".equals(type2)) {
										serverType = 0;
									}
									else
									{
										serverType = 2;
									}
									String use = response.readText("il");
									if ("1".equals(use))
									{
										 serverType++;
									}
									account.set(17 + 6, serverType);
									account.setString(8, use);
									account.setString(9, response.readDecodedText("ss"));
									account.setString(10, response.readText("sa"));
									account.setString(11, response.readText("sp"));
									account.setString(12, response.readText("su"));
									response.readText("pw");
									account.setString(13, "");
									account.setString(14, response.readText("sl"));
								}
								// Type "0" with an empty name gets a fixed default display name.
								if ("0".equals(type2) && "".equals(account.getString(1, ""))) {
									account.setString(1, "Hotmail");
								}

								account.setString(15, response.readText("as"));
								account.setString(16, response.readText("ds"));
								account.setString(17, response.readText("sd"));
							}
						}
						else {
							first = false;
						}
					}
				}
				request.pause();
				AppService appService = (AppService)RuntimeUtils.getAttribute("app.serv");
				if (type != 0) {
					// The status path sends rc as value0 and rm as arg0, plus args[2] when
					// present; only sendTrigger supplies one, the others give null.
					appService.queue.enqueueWithTarget(request.owner, request.retryCount, request.values[0], code, 0, message, request.args.length > 2 ? request.args[2] : null, null);
				}
				else
				{
					// The list path sends the account vector as arg0 with value0 0.
					appService.queue.enqueueWithTarget(request.owner, request.retryCount, request.values[0], 0, 0, data, null, null);
				}
			}
			if (request == null) {
				return true;
			}
		}
		else if ("ccu".equals(response.getName())) {
			String id = response.getAttribute("id", "");
			request = findRequest(id);
			if (request != null) {
				remove(id);
				request.close();
				// rm is read first with no default and then again with "" if it was missing, so
				// the event text is never null.
				String text = response.getAttribute("rm");
				int code = response.getIntAttribute("rc", 0);
				if (text == null) {
					text = response.getAttribute("rm", "");
				}
				request.pause();
				AppService appService = (AppService)RuntimeUtils.getAttribute("app.serv");
				// The result carries rc as value0, the original account as arg0 and the message as
				// arg1.
				appService.queue.enqueueWithTarget(request.owner, request.retryCount, request.values[0], code, 0, request.payload, text, null);
			}
			if (request == null) {
				return true;
			}
		}

		if (request != null) {
			request.pause();
		}
		// Every path reports the reply as consumed.
		return true;
	}

	public final String[] getCommandNames() {
		return handlerNames;
	}
}
