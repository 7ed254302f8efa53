// Stand-in for the old WeChat SDK package com.tencent.mm.sdk.openapi (no registry serves it):
// the content a WXMediaMessage carries.
package com.tencent.mm.sdk.openapi;

public interface IMediaObject {
}
