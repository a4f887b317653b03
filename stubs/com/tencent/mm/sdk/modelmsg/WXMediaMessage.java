// Stand-in for the WeChat SDK's WXMediaMessage: the content of a message shared to WeChat.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	/** What kind of media a message carries. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
