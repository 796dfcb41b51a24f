/*
 * Runs a paid text-message screen that unlocks a game step. startBroadcast prepares the fee
 * details and prompt text, then drawPanel is called every frame while isBroadcasting is true.
 * drawPanel draws the panel, sends one message per confirm and finally moves the game on. State is
 * static and shared by both methods; startBroadcast does not reset sentCount, so the remaining
 * count continues from earlier sends. The two modes differ only in prompt text, saved value tag
 * and destination.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsBroadcast 
{
	private static ObjectList msgBox = new ObjectList();
	private static PaymentInfo smsInfo;
	private static boolean broadcasting = false;
	private static byte mode;
	public static int sentCount = 0;
	public static boolean sent = false;

	public static boolean isBroadcasting() { return broadcasting; }
	
	public static void startBroadcast(int cost, byte mode)
	{ 
		broadcasting = true;
		SmsBroadcast.mode = mode;
		
		try 
		{
			int fee = cost; 
			sent = false;
			// Payment details come from fixed codes plus the cost as text. When the per-message
			// value is 1, one extra message is counted, which the prompt calls the free first
			// message; count 2 becomes 3.
			smsInfo = PaymentCodes.createPaymentInfo("582", "002", "00", "000", 
			                                         cost + "", false);
			if (smsInfo.getMultiplier() == 1)
				smsInfo.setCount(smsInfo.getCount() + 1);
			
			GameUtil.log(smsInfo.getFeeText());
			GameUtil.log(smsInfo.getKeyword());
			GameUtil.log(smsInfo.getReplyText());
			
			msgBox.clear();
			switch (mode)
			{
			case 0:
				msgBox.add(	"短信点播，即刻开始武侠旅程，激活游戏，" +
				   			"信息费" + smsInfo.getMultiplier() + "元/条，共" + smsInfo.getCount() + 
				   			"条，合计" + fee + "元，不含通信费。点击“点播”开始享受服务，返回则不扣费。"
				   			);
				break;
			case 1:
				msgBox.add(	"短信点播，即刻开启后续精彩剧情，信息费" + smsInfo.getMultiplier() + "元/条，共" + smsInfo.getCount() + 
						    "条，合计" + fee + "元，不含通信费。点击“点播”开始享受服务，返回则不扣费。"
						   );
				break;
			}

			// The prompt lists the mode text, reply text, free-message note, and the sent and
			// remaining counts; count 3 with 1 sent shows 2 remaining. The lines wrap to the
			// screen width minus 50.
			msgBox.add(smsInfo.getReplyText());
			if (smsInfo.getMultiplier() == 1)
				msgBox.add("第一条免费短信是用来接收免费游戏信息。");
			msgBox.add("您已发送" + sentCount + "条，");
			msgBox.add("还需发送" + (smsInfo.getCount() - sentCount) + "条信息。");
			
			MessageOverlay.layoutText(msgBox, GameConfig.screenWidth - 50);
		} 
		catch (Exception err) 
		{
			err.printStackTrace();
		}
	}
	
	public static void drawPanel(Graphics g)
	{
        g.setColor(0x000000);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        MessageOverlay.drawScrollableText(g, 0xFFFFFF, 10, 10, GameConfig.screenWidth - 20, GameConfig.screenHeight - 50);

        // Confirm is the OK key or a tap in the 40 by 40 box at the bottom-left corner. Clearing
        // pointerPressed stops the same tap being handled again on the next frame.
        if (GameConfig.consumeOkMask()
        		|| (GameConfig.pointerPressed && 
        		    GameUtil.isPointInRect(GameConfig.getPointerX(), 
        		    					   GameConfig.getPointerY(), 
        		    					   0, GameConfig.screenHeight - 40, 
        		    					   40, 40)))
        {
            GameConfig.pointerPressed = false;
            
        	if (sentCount < smsInfo.getCount())
        	{
        		String num = smsInfo.getKeyword();
        		String content = smsInfo.getFeeText();
        		
        		// 第一条免费短信使用另外的号码和内容
        		if (smsInfo.getMultiplier() == 1 && sentCount == 0)
        		{
        			num = smsInfo.getGateway();
        			content = smsInfo.getDestination();
        		}
        		
                String address = "sms://" + num;
        	    try 
        	    {
        	        // Only a send without an exception counts, so a failure leaves sentCount
        	        // unchanged and the next confirm retries the same message.
        	        MessageConnection clientConn = (MessageConnection)Connector.open(address);
        	        TextMessage msg = (TextMessage)clientConn.newMessage(MessageConnection.TEXT_MESSAGE);
        	        msg.setPayloadText(content);
        	        clientConn.send(msg);
        	        clientConn.close();

        	        sentCount ++;
            		sent = true;
            		switch (mode)
            		{
            		// Records the per-message value in the save, with tag 0 or 1 by mode.
            		case 0: GameCanvas.addSaveValue((byte)smsInfo.getMultiplier(), (byte)0); break;
            		case 1: GameCanvas.addSaveValue((byte)smsInfo.getMultiplier(), (byte)1); break;
            		}
        	    } 
        	    catch (Exception err)
        	    {
        	    	err.printStackTrace();
				}
        	}
        	else
        	{
            	// Once every message is sent, confirm leaves the panel. Mode 0 enters one map;
            	// mode 1 first sets the cutscene state and script mode, then enters another.
            	switch (mode)
            	{
            	case 0: GameWorld.instance.enterMap(4, 15, 6, 4); break;
            	case 1: StoryScreen.inCutscene = true; 
            	        TriStateSet.instance.markTwo(TriStateSet.CODE_5);
            	        StoryScreen.setScriptMode((byte)7);
            	        GameWorld.instance.enterMap(12, 5, 7, 1); 
            	        break;
            	}
            	broadcasting = false;
        	}    	
        }
        else if (GameConfig.consumeCancelMask()
        		 || (GameConfig.pointerPressed && 
        		    	 GameUtil.isPointInRect(GameConfig.getPointerX(), 
        		    			 				GameConfig.getPointerY(), 
        		    			 				GameConfig.screenWidth - 40, 
        		    			 				GameConfig.screenHeight - 40, 
        		    			 				40, 40)
        		    )
        		)
        {	    
            GameConfig.pointerPressed = false;
            // Cancel, by key or a bottom-right tap, works only while messages remain; both modes
            // return to scene 0 and screen 99.
            if (sentCount < smsInfo.getCount())
            {
            	broadcasting = false;        		
        	
	        	switch (mode)
	        	{
	        	case 0: GameCanvas.instance.loadScene(0);
	        		    GameCanvas.instance.preloader.start(2);
	        		    GameCanvas.instance.playMusicTrack((byte)0);
	        		    GameCanvas.instance.changeScreen(99);
	        		    break;
	        	case 1: GameCanvas.instance.loadScene(0);
	        		    GameCanvas.instance.preloader.start(2);
	        		    GameCanvas.instance.playMusicTrack((byte)0);
	        		    GameCanvas.instance.changeScreen(99);
	        		    break;
	        	}
            }
        }
        
        g.setColor(0x00FFFF);
        if (sentCount < smsInfo.getCount())
        {
        	g.drawString("点播", 2, GameConfig.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        	g.drawString("返回", GameConfig.screenWidth - 2, GameConfig.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
        else
        	g.drawString("确定", 2, GameConfig.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        
        // A successful send raises sent and this toggles it back, so the text is rebuilt once per
        // send: either progress and the next message number, or a done note after the last.
        if (sent)
        {
            if (sentCount < smsInfo.getCount())
            {    	
            	msgBox.clear();
                msgBox.add("共需发送" + smsInfo.getCount() + "条短信，");
                msgBox.add("已成功发送" + sentCount + "条，");
                msgBox.add("将要发送第" + (sentCount + 1) + "条信息。点击点播继续。");
                
    			if (smsInfo.getMultiplier() == 1)
    				msgBox.add("第一条免费短信是用来接收免费游戏信息。");
    			
                msgBox.add(smsInfo.getReplyText());
                
            	MessageOverlay.layoutText(msgBox, GameConfig.screenWidth - 50);
            }
            else
            {
            	msgBox.clear();
            	msgBox.add("发送成功，游戏已自动保存以防止您的存档丢失，祝您游戏愉快！");
            	MessageOverlay.layoutText(msgBox, GameConfig.screenWidth - 50);
            }    
            
            sent = !sent;
        }
	}
}
