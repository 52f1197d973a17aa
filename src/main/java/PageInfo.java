/*
 * Holds one result page's URL, title and items, with page count and index stored as text and
 * parsed on request.
 */
import java.util.Vector;

public final class PageInfo
{
    String pageUrl;
    String pageTitle;
    String pageCountText;
    String pageIndexText;
    Vector items;

    public PageInfo()
    {
        items = new Vector(0, 1);
    }

    public final int getPageCount()
    {
        // Null or empty text gives 0, and non-numeric text throws NumberFormatException.
        return pageCountText == null || pageCountText.equals("") ? 0 : Integer.parseInt(pageCountText);
    }

    public final int getPageIndex()
    {
        return pageIndexText == null || pageIndexText.equals("") ? 0 : Integer.parseInt(pageIndexText);
    }

}
