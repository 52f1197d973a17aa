/** One picture of a singer-picture answer (ImgSinger.aspx item): its address and checksum. */
public class SongEntry {
    public String url, md5;
}
