/*
 * Handles the reply to a news message request: reads "~"-separated fields, saves each message as a
 * file, adds it to the screen's list and saves the highest and lowest ids seen. messageScreen must
 * be set before a callback runs, since both use it. Both paths end with loadState set to 0, and a
 * failed check leaves through onFailure.
 */
package jp.obdeTia;

class TwitterFetchListener extends AdServerRequest.ApiRequest {
	
	/**
	 * Id bounds of the request; "0" means no bound is known yet, which makes saving the new bound
	 * unconditional.
	 */
	String newMaxId;
	String oldMinId;
	MessageScreen messageScreen;

	protected TwitterFetchListener() {
		super(null);
	}
	
	@Override
	public void onSuccess() {
		DebugLog.log("getTwitterMessage SUCCESS newMaxID:",newMaxId," oldMinID:",oldMinId,"  data:",request.body);
		
		// Saved messages are loaded first when the list is empty, so fetched ones are added after
		// them.
		if(GameEngine.countNodes(messageScreen.messages) == 0) {
			messageScreen.loadMessages();
		}
		
		String fetchedMaxId = null, fetchedMinId = null;
		int offset = 0;
		try {
			// Each of the two groups starts with a count, followed by five fields per message: id,
			// text, author, screenName, timestamp.
			for (int group = 0; group < 2; group++) {
				int count = AdServerRequest.parseInt(request.getField("~", offset++));
				for (int i = 0; i < count; i++) {
					MessageScreen.NewsMessage newsMessage = messageScreen.new NewsMessage(
							request.getField("~", offset++),
							request.getField("~", offset++),
							request.getField("~", offset++),
							request.getField("~", offset++),
							request.getField("~", offset++));
						
					DebugLog.log("", group,i, newsMessage.messageId,newsMessage.text,newsMessage.author,newsMessage.screenName,newsMessage.timestamp);
						// The id becomes a file name, so it must pass isFileName; a bad message
						// stops the whole reply, but messages already saved stay.
						if (newsMessage.messageId == null || !isFileName(newsMessage.messageId) || newsMessage.text == null || newsMessage.screenName == null) {
							onFailure();
							return;
						}
						messageScreen.board.saveString(AdServerRequest.join(new Object[] { "twitterMessageData/", newsMessage.messageId }),
										 AdServerRequest.join(new Object[] { newsMessage.text, "~",
								 							 newsMessage.author, "~",
								 							 newsMessage.screenName, "~",
								 							 newsMessage.timestamp, "~" }));
						
						// compareTo is string order, so "9" ranks above "10".
						if (fetchedMaxId == null || fetchedMaxId.compareTo(newsMessage.messageId) < 0) {
							fetchedMaxId = newsMessage.messageId;
						}
						if (fetchedMinId == null || fetchedMinId.compareTo(newsMessage.messageId) > 0) {
							fetchedMinId = newsMessage.messageId;
						}
						GameEngine.addNode(newsMessage, messageScreen.messages);
						if (group == 0 && !AdServerRequest.isEqual(newMaxId, "0")) {
							// In group 0 each message in turn becomes the head of the list when a
							// bound is known.
							messageScreen.messages.head = newsMessage;
						}
						messageScreen.hasMessages = true;
				}
				// An empty group 1 with a known lower bound saves "1" as the new minimum.
				if (group == 1 && count == 0 && !AdServerRequest.isEqual(oldMinId, "0")) {
					fetchedMinId = "1";
				}
			}
			// The bound is saved only on a first fetch or when the fetched id lies beyond it.
			if (AdServerRequest.isEqual(newMaxId, "0") || (fetchedMaxId != null && newMaxId.compareTo(fetchedMaxId) < 0)) {
				messageScreen.board.saveString("twitterMessage_newMaxID", fetchedMaxId);
			}
			if (AdServerRequest.isEqual(oldMinId, "0") || (fetchedMinId != null && oldMinId.compareTo(fetchedMinId) > 0)) {
				messageScreen.board.saveString("twitterMessage_oldMinID", fetchedMinId);
			}
		} catch (Exception e) {
		}
		// Any exception ends parsing silently; messages handled before it stay saved and listed.
		messageScreen.loadState = 0;
	}

	@Override
	public void onFailure() {
		messageScreen.loadState = 0;
	}

	/**
	 * Accepts a non-empty name with no slash or backslash that is neither "." nor "..".
	 */
	private static boolean isFileName(String name) {
		return name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !name.equals(".") && !name.equals("..");
	}

}
