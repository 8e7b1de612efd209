/*
 * Base activity for the app's screens: it registers each instance with AppManager, builds shared
 * helpers in init(), then finds the title and optional bottom tab bar, sets tab badges and wires
 * tab clicks. Subclasses override the empty hooks (getData, setViews, setListeners,
 * asyncTaskCancel, onHandlerChangeUI) and start the shared thread, which posts message 1 so those
 * hooks run through the handler. Hardware keys are routed to overridable handlers, with pending
 * work cancelled first for home, back and search. The app status stored through AppController
 * links the methods: home writes 1, a confirmed exit writes 0, and init() exits the app when it
 * reads 0. It also provides shared dialogs (error, not logged in, wait, exit, external link) and
 * routing of tapped URLs to a profile, a thread or the browser.
 */
package com.fenrivo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrivo.app.AppContext;
import com.fenrivo.app.AppController;
import com.fenrivo.app.AppManager;
import com.fenrivo.app.R;
import com.fenrivo.bean.ErrData;
import com.fenrivo.bean.ResultData;
import com.fenrivo.common.URLs;
import com.fenrivo.common.Util;
import com.fenrivo.db.DBUtil;
import com.fenrivo.inc.ResolvePosts;
import com.fenrivo.inc.ServiceUtil;
import com.fenrivo.service.EndService;
import com.fenrivo.ui.Forum;
import com.fenrivo.ui.Forums;
import com.fenrivo.ui.His91town;
import com.fenrivo.ui.Home;
import com.fenrivo.ui.Login;
import com.fenrivo.ui.My91town;
import com.fenrivo.ui.Search;
import com.fenrivo.ui.Setup;
import com.fenrivo.ui.ThreadContent;
import com.fenrivo.views.BottomTabBar;
import com.fenrivo.views.TitleBar;
import com.fenrivo.xml.PullXmlService;
import com.zxing.activity.CaptureActivity;

public class BasicActivity extends Activity
{
   /**
    * Set in init(); onAttachedToWindow and createUI read it, so init() must run before the window
    * attaches.
    */
   protected AppContext appContext;
   protected DBUtil dbUtil;
   protected URLs urls;

   protected TitleBar titlebar;
   protected BottomTabBar tabBar;

   /**
    * Must be set before findViews(), otherwise tabBar stays null and createUI and setListeners
    * skip the tab bar.
    */
   protected boolean isSetBottomBar = false;

   /**
    * Holds the last wait dialog from callWaitAlertDialog so a subclass can update or dismiss it;
    * another call replaces the reference.
    */
   protected AlertDialog alertDialog;
	protected TextView waitMessage;
	protected ProgressBar waitProgressBar;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      AppManager.getAppManager().addActivity(this);
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      //清除提醒消息
      NotificationManager nm = (NotificationManager) this
            .getSystemService(Context.NOTIFICATION_SERVICE);
      nm.cancel(91028);
      nm.cancel(91029);
   }

   @Override
   public void onAttachedToWindow()
   {
      // Reads appContext, so this throws if init() has not yet been called.
      if (appContext.getVersionCode() > 7)
      {
         this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // Returns false for every key and never calls super, so each key is passed on as not handled
      // after its hook runs.
      switch (keyCode)
      {
      case KeyEvent.KEYCODE_HOME:
         asyncTaskCancel();
         onHomeKeyDown();
         break;
      case KeyEvent.KEYCODE_BACK:
         asyncTaskCancel();
         onBackKeyDown();
         break;
      case KeyEvent.KEYCODE_SEARCH:
         asyncTaskCancel();
         onSearchKeyDown();
         break;
      case KeyEvent.KEYCODE_MENU:
         // Menu does not cancel pending work, unlike home, back and search.
         onMenuKeyDown();
         break;
      }
      return false;
   }

   protected void init()
   {
	   appContext = (AppContext) getApplication();
	   urls = new URLs(false);
      dbUtil = new DBUtil(this, AppController.getInstance().getDataName());
      // Status 0 is the value written when the user confirms exit, so an activity created after
      // that closes the whole app instead of showing.
      if (AppController.getInstance().getAppStatus(this) == 0)
      {
         AppManager.getAppManager().AppExit(this);
      }
   }

   protected void findViews()
   {
      titlebar = (TitleBar) findViewById(R.id.title_bar);
      // tabBar is only looked up for screens that declare a bottom bar; otherwise it stays null.
      if (isSetBottomBar)
      {
         tabBar = (BottomTabBar) findViewById(R.id.tab_bar);
      }
   }

   protected void createUI()
   {
      if (isSetBottomBar)
      {
         int remindCount = AppController.getInstance().getSP(this)
               .getInt("remindCount", 0);
         // The "My" badge needs both a logged-in user and a positive remindCount: logged in with 3
         // shows it, logged in with 0 or logged out with 3 hides it.
         if (AppController.getInstance().isLogged(this) && remindCount > 0)
         {
            tabBar.setMyHasNews(true);
         }
         else
         {
            tabBar.setMyHasNews(false);
         }
         // The setup badge shows only when the known newest version is strictly greater than the
         // running one, e.g. 9 against 8, but not 8 against 8.
         if (AppController.getInstance().getNewVersion() > appContext
               .getVersionCode())
         {
            tabBar.setSetupHasNews(true);
         }
         else
         {
            tabBar.setSetupHasNews(false);
         }
      }
   }

   protected void getData()
   {
      // Override it if necessary;
   }

   protected void setViews()
   {
      // Override it if necessary;

   }

   protected void setListeners()
   {
      // Override it if necessary;

      if (isSetBottomBar)
      {
         tabBar.setOnBottomTabClickListener(bottomTabClickListener);
      }
   }

   protected void asyncTaskCancel()
   {
      // Override it if necessary;
   }

   protected void back()
   {
      // Finishes the screen with a fade-in and close animation; back-key and title-bar back in
      // content screens go through here.
      finish();
      this.overridePendingTransition(R.anim.fade_in, R.anim.child_close);
   }
   
   protected void onBackKeyDown()
   {
      // Only tab-bar screens ask to exit on back; the base does nothing else for other screens.
      if (isSetBottomBar)
      {
         // 返回键退出应用程序
         callExitAlertDialog();
      }
   }

   protected void onMenuKeyDown()
   {
      
   }
   
   protected void onHomeKeyDown()
   {
      // 按HOME键提醒,service继续运行
      addNotification();
      AppController.getInstance().putAppStatus(this, 1);
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      this.overridePendingTransition(R.anim.fade_in, R.anim.child_close);
   }
   
   protected void onSearchKeyDown()
   {
      Intent intent = new Intent();
      intent.setClass(getBaseContext(), Search.class);
      startActivity(intent);
      overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
   }

   /**
    * 将对主界面的控件属性改变的操作加入到Handler中
    */
   protected Handler handler = new Handler()
   {
      @Override
      public void handleMessage(Message msg)
      {
         switch (msg.what)
         {
         // Message 1 runs the three setup hooks in order: data first, then views, then listeners.
         case 1:
            getData();
            setViews();
            setListeners();
            break;
         case 2:
        	// Message 2 passes the message to onHandlerChangeUI for subclass-specific UI changes.
        	onHandlerChangeUI(msg);
            break;
         }
         super.handleMessage(msg);
      }
   };
   
   protected void onHandlerChangeUI(Message msg) {}

   /**
    * Only posts message 1 to the handler; as a Java Thread it can be started once per activity
    * instance.
    */
   protected Thread thread = new Thread(new Runnable()
   {
      public void run()
      {
         Message msg = new Message();
         msg.what = 1;
         handler.sendMessage(msg);
      }
   });

   /**
    * Shows nothing when result parses as a success. Otherwise it shows the parsed message, or
    * errMsg when result is null or parses to null, or the generic error text when parsing throws
    * and errMsg is empty.
    */
   protected void callErrAlertDialog(String result, String errMsg)
   {
      String message = errMsg;
      if (result != null)
      {
         try
         {
            ResultData rd = PullXmlService.getResultInfo(result);
            if (rd != null)
            {
               if (rd.isResultSuccess())
               {
                  return;
               }
               else
               {
                  message = rd.getMessage();
               }
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
            if (errMsg.length() == 0)
            {
               message = ErrData.RESULT_ERR;
            }
         }
      }
      new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_title)
            .setMessage(message)
            .setNegativeButton(R.string.button_cancel, null).show();
   }

   protected void callNotLoggedAlertDialog()
   {
      // Offers to open Login; cancel just closes the dialog.
      new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_title)
            .setMessage(R.string.alert_dialog_not_logged_in)
            .setPositiveButton(R.string.alert_dialog_login,
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        Intent intent = new Intent(BasicActivity.this,
                              Login.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.child_open,
                              R.anim.fade_out);
                     }
                  }).setNegativeButton(R.string.button_cancel, null).show();
   }
   
   // 添加提醒
   private void addNotification()
   {
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // The launch intent for the app package becomes the notification's tap action, so tapping it
      // reopens the app.
      Intent intent = getPackageManager().getLaunchIntentForPackage(
            "com.fenrivo.app");
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
            intent, 0);
      Notification notification = new Notification();
      String content = getString(R.string.status_bar_message);
      notification.icon = R.drawable.icon_launcher;
      notification.tickerText = getString(R.string.status_bar_point);
      notification.setLatestEventInfo(this,
            getString(R.string.status_bar_title), content, pendingIntent);
      // Uses the same id that onResume cancels, so returning to the app removes it.
      notificationManager.notify(91029, notification);
   }

   protected void openForum(Bundle data)
   {
      Intent intent = new Intent(this, Forum.class);
      intent.putExtras(data);
      startActivity(intent);
      overridePendingTransition(R.anim.child_open, R.anim.fade_out);
   }

   protected void openHis91town(String uid)
   {
      Intent intent = new Intent();
      Bundle bundle = new Bundle();
      bundle.putString("uid", uid);
      intent.putExtras(bundle);
      intent.setClass(this, His91town.class);
      startActivity(intent);
      overridePendingTransition(R.anim.child_open, R.anim.fade_out);
   }

   /**
    * Converts the numeric id to a string so both overloads send the same "uid" extra.
    */
   protected void openHis91town(int uid)
   {
      openHis91town(String.valueOf(uid));
   }

   protected void openExternalLinksDialog(final String url)
   {
      new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_title)
            .setMessage(R.string.external_links_message)
            .setPositiveButton(R.string.button_confirm,
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // With a null url, confirming just closes the dialog; otherwise the url is
                        // opened with a view intent, normally in a browser.
                        if (url != null)
                        {
                           Uri uri = Uri.parse(url);
                           Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                           startActivity(intent);
                        }
                     }
                  }).setNegativeButton(R.string.button_cancel, null).show();
   }
   
   protected void callWaitAlertDialog(int message)
   {
	  LinearLayout waitLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.ad_wait, null);
	   
	  AlertDialog.Builder waitDialogBuilder=new AlertDialog.Builder(this);
      waitDialogBuilder.setView(waitLayout);
      // The widgets are looked up on the dialog after show(), once the inflated layout is part of
      // it.
      alertDialog=waitDialogBuilder.create();
      alertDialog.show();
      waitMessage=(TextView)alertDialog.findViewById(R.id.Wait_Text);
      waitProgressBar=(ProgressBar)alertDialog.findViewById(R.id.Wait_ProgressBar);
      // message is a string resource id passed to setText.
      waitMessage.setText(message);
   }

   public void callExitAlertDialog()
   {
      new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_title)
            .setMessage(R.string.alert_dialog_exit_app)
            .setPositiveButton(R.string.button_confirm,
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // On confirm, the refresh service is restarted if message reminding is
                        // enabled, EndService is started, status 0 is stored, and then every
                        // registered activity is closed.
                        reStartRefreshDataService();
                        startEndService();
                        AppController.getInstance().putAppStatus(
                              BasicActivity.this, 0);
                        AppManager.getAppManager().AppExit(BasicActivity.this);
                     }
                  }).setNegativeButton(R.string.button_cancel, null).show();
   }
   
   private void startEndService()
   {
      Intent service = new Intent();
      service.setClass(this, EndService.class);
      startService(service);
   }
   
   private void reStartRefreshDataService()
   {
      // The "messageReminding" preference defaults to false, so the service starts only if it was
      // turned on.
      boolean isEnableMessageReminding = AppController.getInstance().getSP(
            this).getBoolean("messageReminding", false);
      if (isEnableMessageReminding)
      {
         ServiceUtil.startRefreshDataService(this);
      }
   }
   
   /**
    * Sends links tapped in parsed post content to resolveUrl.
    */
   protected ResolvePosts.OnClickLinksListener rpOnClickLinksListener = new ResolvePosts.OnClickLinksListener()
   {
      @Override
      public void onLinksClick(String url)
      {
         resolveUrl(url);
      }
   };

   // 底部标签栏: 1 首页, 2 版块, 3 我的, 4 设置, 5 扫描
   private View.OnClickListener bottomTabClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
         int id = v.getId();
         // Tapping the tab that is already active does nothing; any other tab cancels pending work
         // before navigating.
         if (tabBar.activeTab != id)
         {
            asyncTaskCancel();
            Intent intent = new Intent();
            switch (id)
            {
            case BottomTabBar.ACTIVE_HOME:
               intent.setClass(BasicActivity.this, Home.class);
               startActivity(intent);
               overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
               break;
            case BottomTabBar.ACTIVE_FORUMS:
               if (tabBar.activeTab != BottomTabBar.ACTIVE_FORUMS)
               {
                  intent.setClass(BasicActivity.this, Forums.class);
                  startActivity(intent);
                  overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
               }
               break;
            // The My tab opens only for a logged-in user; otherwise the login prompt is shown.
            case BottomTabBar.ACTIVE_MY:
               if (AppController.getInstance().isLogged(BasicActivity.this))
               {
                  intent.setClass(BasicActivity.this, My91town.class);
                  startActivity(intent);
                  overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
               }
               else
               {
                  callNotLoggedAlertDialog();
               }
               break;
            case BottomTabBar.ACTIVE_SETUP:
               intent.setClass(BasicActivity.this, Setup.class);
               startActivity(intent);
               overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
               break;
            case BottomTabBar.ACTIVE_TD_CODE:
               intent.setClass(BasicActivity.this, CaptureActivity.class);
               startActivity(intent);
               overridePendingTransition(R.anim.child_open, R.anim.activity_out);
               break;
            }
         }
      }
   };
   
   protected void callToast(int resId)
   {
      Util.callToast(this, resId);
   }
   
   protected void callToast(String message)
   {
      Util.callToast(this, message);
   }
	
   /**
    * Internal links go to a user profile when a positive user id is found, otherwise to a thread
    * when a positive thread id is found; anything else goes to the external-link dialog. For
    * example, an internal url with user id 0 and thread id 42 opens ThreadContent with threadId
    * 42, forumId 0 and action 1.
    */
   public void resolveUrl(String url)
   {
      if (Util.isInternalLinks(url))
      {
         int userId = Util.getUserIdFromUrl(url);
         if (userId > 0)
         {
            openHis91town(userId);
         }
         else
         {
            int threadId = Util.getThreadId(url);
            if (threadId > 0)
            {
               Bundle data = new Bundle();
               data.putInt("forumId", 0);
               data.putInt("threadId", threadId);
               data.putInt("action", 1);

               Intent intent = new Intent(this, ThreadContent.class);
               intent.putExtras(data);
               startActivity(intent);
               overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
            }
            else
            {
               openExternalLinksDialog(url);
            }
         }
      }
      else
      {
         openExternalLinksDialog(url);
      }
   }
   
}
