// Stand-in for ShareSDK's QZone platform: only its NAME, which names the
// platform in OnekeyShare.
package cn.sharesdk.tencent.qzone;

public class QZone {

    public static final String NAME = "QZone";
}
