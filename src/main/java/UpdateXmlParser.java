/*
 * Reads an update-check XML reply from a stream with XmlReader and copies selected attributes into
 * the UpdateInfo held in info. Callers read that object after parse returns. Parse and I/O errors
 * are only logged, so info may be partly filled.
 */
import java.io.IOException;
import java.io.InputStream;

public final class UpdateXmlParser
{


    private XmlReader parser;
    
    /**
     * Result object created once in the constructor and reused across parse calls.
     */
    UpdateInfo info;

    public UpdateXmlParser()
    {
        parser = new XmlReader();
        info = new UpdateInfo();
    }

    public final void parse(InputStream is)
    {
      if (parser == null || info == null)
        return;
      // A null stream returns before the reset below, leaving the previous results in info.
      if (is == null)
      {
        return;
      }
      // Only these three fields are cleared on each call; userId, kgpIp and krcIp keep their
      // earlier values when a later reply lacks them.
      info.errCode = null;
      info.description = null;
      info.url = null;
      try
      {        
        parser.setInput(is, null);
          // 1: 文档结束
          while(parser.next() != 1) {          
            switch(parser.eventType){
              // 2: 开始标签
              case 2:
                String tag = parser.name;
                // Every start tag name is logged, including tags that are ignored.
                logError(parser.name);
                if(tag != null){
                  // Tag and attribute names are matched case-sensitively; from errcode, val goes
                  // to errCode and desc goes to description.
                  if(tag.equals("errcode")){
                      int attrCount = parser.attributeCount;
                      if(attrCount > 0){
                        for(int i = 0; i < attrCount; i++){                            
                          String attrName = parser.getAttributeName(i);
                          if(attrName.equals("val")){
                            info.errCode = parser.getAttributeValue(i);
                          }else if(attrName.equals("desc")){
                            info.description = parser.getAttributeValue(i);
                          }
                        }
                      }
                  }else if(tag.equals("update")){
                      int attrCount = parser.attributeCount;                      
                      if(attrCount > 0){
                        for(int i = 0; i < attrCount; i++){                           
                          String attrName = parser.getAttributeName(i);                          
                          if(attrName.equals("url")){
                            // If an element or attribute appears more than once, the last value
                            // read wins.
                            info.url = parser.getAttributeValue(i);
                          }
                        }
                      } 
                  }else if(tag.equals("IdUser")){
                      int attrCount = parser.attributeCount;
                      if(attrCount > 0){
                         for(int i = 0; i<attrCount; i++){
                             String attrName = parser.getAttributeName(i);
                             if(attrName.equals("val")){
                                 info.userId = parser.getAttributeValue(i);
                             }
                         }
                      }
                  }else if(tag.equals("notify")){                      
                      // notify 标签不处理
                  }else if(tag.equals("kgp")){
                      int attrCount = parser.attributeCount;
                      if(attrCount > 0) {
                          for(int i = 0; i<attrCount; i++){
                            String attrName = parser.getAttributeName(i);
                            if(attrName.equals("ipaddr")){
                                info.kgpIp = parser.getAttributeValue(i);
                            }
                          }
                      }
                  }else if(tag.equals("krc")){
                      int attrCount = parser.attributeCount;                      
                      if(attrCount > 0){
                          for(int i = 0; i<attrCount; i++){
                             String attrName =  parser.getAttributeName(i);
                             if(attrName.equals("ipaddr")){
                                 info.krcIp = parser.getAttributeValue(i);
                             }
                          }
                      }
                  }
                }
                break;
            }
          }
      }catch (ParseException e) {
            // Failures end parsing and are only logged; values read before the error stay in info.
            logError(e.toString());
      } catch (IOException e) {
            logError(e.toString());
      }
    }
    
    private static void logError(String text){
        System.out.println("UpdateXmlParser@" + text);
    }


}
