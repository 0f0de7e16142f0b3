/*
 * Shows a full-screen, read-only table of game statistics by building one HTML page in memory and
 * loading it into a WebView. Each mode's shared stats object in GameSelection adds its own part to
 * the page through the same StringBuilder, in a fixed order. The totals row is then computed here
 * from those objects' public fields. Nothing is written back, so the screen is a snapshot of the
 * counters taken when onCreate runs.
 */
package com.sybevel.Carrom3DFull;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.sybevel.Carrom3DFull.GameSelection.GameSelection;
import com.sybevel.Carrom3DFull.Help.Helpers;
import com.sybevel.Carrom3DFull.Settings.Settings;

public class ScoresActivity extends Activity  {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // Window features must be requested before setContentView, or Android throws, so the title
      // bar is removed and the fullscreen flag set before the layout is inflated.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
  	  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  	  requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(R.layout.gamestats);
      WebView wv = findViewById(R.id.WebView01);                
      StringBuilder data = new StringBuilder();
      
      // The page background is transparent, so the WebView's own background, set to opaque black
      // after loading, is what shows behind the table.
      data.append("<body style='background-color:transparent'><div style='width:100%;margin-top:20px;text-align:center;color:#ffffff'>");      
      data.append("<h3 style='color:#ee9900;font-weight:bold'>游戏统计</h3>");

      // On the TV setting, the table text is scaled to 1.5em for viewing at a distance; otherwise
      // the markup is identical.
      if(Settings.isGoogleTV)
    	  data.append("<table border='1' cellspacing='0' cellpadding='5' style='width:100%;margin-left:auto;margin-right:auto;color:#ffffff;font-size:1.5em'>");  
      else
    	  data.append("<table border='1' cellspacing='0' cellpadding='5' style='width:100%;margin-left:auto;margin-right:auto;color:#ffffff'>");  

      // The header defines six columns, so each row added below must supply six cells in the same
      // order to stay aligned.
      data.append("<tr style='background-color:#225577; line-height:1.75em;'><th style='text-align:left'>游戏类别</th><th style='text-align:center'>W</th><th style='text-align:center'>L</th><th style='text-align:center'>A</th><th style='text-align:center'>B</th><th style='text-align:center'>金钱</th></tr>");
      
      // Each call receives the shared builder and a display label, so the call order here is the
      // row order on screen; adding a game mode means adding a call here and its fields to every
      // sum in the totals row.
      GameSelection.statsPoolUS8.toHTMLString(data, "美式8球");
      GameSelection.statsPoolUS9.toHTMLString(data, "美式9球");
      GameSelection.statsPoolUK8.toHTMLString(data, "英式8球");
      GameSelection.statsPoolUS6.toHTMLString(data, "美式6球");
      GameSelection.statsPoolUS10.toHTMLString(data, "美式10球");
      GameSelection.statsPoolUS3.toHTMLString(data, "美式3球");
      GameSelection.statsPoolStraight.toHTMLString(data, "直轨撞球");
      GameSelection.statsOnePocket.toHTMLString(data, "单球袋");      
      GameSelection.statsCaromBilliards.toHTMLString(data, "印度台球");
      GameSelection.statsSnooker.toHTMLString(data, "普通斯诺克");
      GameSelection.statsSnooker6.toHTMLString(data, "6红球斯诺克");
      GameSelection.statsSnooker10.toHTMLString(data, "10红球斯诺克");
      GameSelection.statsPoolDrill.toHTMLString(data, "练习模式");

      GameSelection.statsSquareCarrom.toHTMLString(data, "方形印度台球");
      GameSelection.statsHexCarrom.toHTMLString(data, "六角印度台球");
      GameSelection.statsRoundCarrom.toHTMLString(data, "圆形印度台球");
      GameSelection.statsCrokinole.toHTMLString(data, "加拿大棋牌");

      // The totals row sums won, lost, abandoned and cash over all 17 stats objects listed above.
      // For example, 3 wins in one mode and 2 in another with none elsewhere shows 5 under W. The
      // B column gets a literal dash because a maximum break has no meaningful total. Each sum
      // fills a %d placeholder, so each must be an integral value.
      data.append(String.format("<tr style='background-color:#333639; font-weight:bold;color:#ee7700; line-height:1.75em;'><td>总计</td><td>%d</td><td>%d</td><td>%d</td><td>-</td><td>%d</td></tr></table>", 
    		  GameSelection.statsPoolUS8.won 
    		+ GameSelection.statsPoolUS9.won 
    		+ GameSelection.statsPoolUK8.won 
    		+ GameSelection.statsPoolUS6.won 
    		+ GameSelection.statsPoolUS10.won 
    		+ GameSelection.statsPoolUS3.won 
    		+ GameSelection.statsPoolStraight.won 
    		+ GameSelection.statsOnePocket.won
    		+ GameSelection.statsCaromBilliards.won
    		+ GameSelection.statsSnooker.won
    		+ GameSelection.statsSnooker6.won
    		+ GameSelection.statsSnooker10.won
    		+ GameSelection.statsPoolDrill.won
    		+ GameSelection.statsSquareCarrom.won
    		+ GameSelection.statsRoundCarrom.won
    		+ GameSelection.statsHexCarrom.won
    		+ GameSelection.statsCrokinole.won,

      	  	  GameSelection.statsPoolUS8.lost 
      		+ GameSelection.statsPoolUS9.lost 
      		+ GameSelection.statsPoolUK8.lost 
      		+ GameSelection.statsPoolUS6.lost 
      		+ GameSelection.statsPoolUS10.lost 
      		+ GameSelection.statsPoolUS3.lost 
      		+ GameSelection.statsPoolStraight.lost 
      		+ GameSelection.statsOnePocket.lost
      		+ GameSelection.statsCaromBilliards.lost
      		+ GameSelection.statsSnooker.lost
      		+ GameSelection.statsSnooker6.lost
    		+ GameSelection.statsSnooker10.lost
    		+ GameSelection.statsPoolDrill.lost
    		+ GameSelection.statsSquareCarrom.lost
    		+ GameSelection.statsRoundCarrom.lost
    		+ GameSelection.statsHexCarrom.lost
    		+ GameSelection.statsCrokinole.lost,

      	  	  GameSelection.statsPoolUS8.abandoned
      		+ GameSelection.statsPoolUS9.abandoned 
      		+ GameSelection.statsPoolUK8.abandoned 
      		+ GameSelection.statsPoolUS6.abandoned 
      		+ GameSelection.statsPoolUS10.abandoned 
      		+ GameSelection.statsPoolUS3.abandoned 
      		+ GameSelection.statsPoolStraight.abandoned 
      		+ GameSelection.statsOnePocket.abandoned
      		+ GameSelection.statsCaromBilliards.abandoned
      		+ GameSelection.statsSnooker.abandoned
      		+ GameSelection.statsSnooker6.abandoned
    		+ GameSelection.statsSnooker10.abandoned
    		+ GameSelection.statsPoolDrill.abandoned
    		+ GameSelection.statsSquareCarrom.abandoned
    		+ GameSelection.statsRoundCarrom.abandoned
    		+ GameSelection.statsHexCarrom.abandoned
    		+ GameSelection.statsCrokinole.abandoned,
    		
      	  	  GameSelection.statsPoolUS8.cash
      		+ GameSelection.statsPoolUS9.cash 
      		+ GameSelection.statsPoolUK8.cash 
      		+ GameSelection.statsPoolUS6.cash 
      		+ GameSelection.statsPoolUS10.cash 
      		+ GameSelection.statsPoolUS3.cash 
      		+ GameSelection.statsPoolStraight.cash 
      		+ GameSelection.statsOnePocket.cash
      		+ GameSelection.statsCaromBilliards.cash
      		+ GameSelection.statsSnooker.cash
      		+ GameSelection.statsSnooker6.cash
    		+ GameSelection.statsSnooker10.cash
    		+ GameSelection.statsPoolDrill.cash
    		+ GameSelection.statsSquareCarrom.cash
    		+ GameSelection.statsRoundCarrom.cash
    		+ GameSelection.statsHexCarrom.cash
    		+ GameSelection.statsCrokinole.cash
    		
      ));
      
      // The legend explains the single-letter column headers and uses the same larger font on the
      // TV setting as the table.
      if(Settings.isGoogleTV)
      	  data.append("<div style='font-size:1.5em; margin-top:1em; color:#ee9900; text-align:left;'><ul><li>W:&nbsp;  Won</li><li>L:&nbsp;  Lost</li><li>A:&nbsp; 放弃</li><li>B:&nbsp; Max Break in Snooker</li></ul></div>");
      else
    	  data.append("<div style='font-size:1em; margin-top:1em; color:#ee9900; text-align:left;'><ul><li>W:&nbsp; 获胜</li><li>L:&nbsp; 落败</li><li>A:&nbsp; 放弃</li><li>B:&nbsp; 斯诺克最高纪录</li></ul></div>");
      
      // The trailing line breaks leave empty space below the legend at the bottom of the scrolled
      // page.
      data.append("</div><br/><br/></body>");      
      // The explicit UTF-8 encoding is needed for the non-ASCII labels to render. The base URL
      // lets any relative references in the markup resolve against the app's raw resources.
      wv.loadDataWithBaseURL("file:///android_res/raw/", data.toString(), "text/html", "UTF-8", null);                
      // Black is applied to the WebView itself and shows through the transparent page body.
      wv.setBackgroundColor(0xFF000000);
      Helpers.DisableWebViewHardwareAccel(wv);      
  }
  
  
}
