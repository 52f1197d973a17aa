/** 升级检查应答 read by UpdateXmlParser. **/
public final class UpdateInfo {
    String errCode;
    String description;
    String url;
    String userId;
    String kgpIp;
    String krcIp;
}
