// Stand-in for the old WeChat SDK package com.tencent.mm.sdk.openapi (no registry serves it):
// a shared link.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements IMediaObject {
	public String webpageUrl;
}
