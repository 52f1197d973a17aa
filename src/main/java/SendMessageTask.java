/*
 * Background job that opens a stream to the session's register address and counts a non-null
 * stream as success. It then shows a prompt panel with the outcome and updates the owner's result
 * flag, sub-state, request state and the dirty flag.
 */
import java.io.IOException;
import java.io.InputStream;

/*
 * 发送消息
 */
final class SendMessageTask implements Runnable {

	private final OrderScreen owner;

	SendMessageTask(OrderScreen owner) {
		super();
		this.owner = owner;
	}

	public final void run() {
        Downloader downloader = new Downloader();
        String message;
        
		try {
			// 向登记地址发送请求
			InputStream input = downloader.openStream(OrderScreen.getSession(this.owner).registerAddress, 
					AppConfig.connectOptions);
			// Only reaching the address matters: the response body is never read, and the stream
			// is just closed.
			if (input != null) {
				input.close();
				message = "发送消息成功";
			} else {
				message = "发送消息失败";
			}
		} catch (IOException e) {
            e.printStackTrace();
            message = "发送消息失败";
		}
		// 显示结果面板
    	OrderScreen.setResultPanel(this.owner, new TextPanel(
    			"- 提示 -", message, "确定", null, 26));
    	this.owner.showingResult = true;
    	OrderScreen.setSubState(this.owner, 2);
    	// 设置请求状态
    	OrderScreen.setRequestState(this.owner, -2);
    	AppConfig.dirty = true;
	}

}
