/*
 * Base for the two forum-list screens, with the bottom tab bar marked on the forums tab and a
 * two-tab title switch in place of the title bar. Tapping the left tab opens the all-forums list
 * and the right tab opens the subscribed list, each as a new activity.
 */
package com.fenrivo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.fenrivo.app.R;
import com.fenrivo.ui.Forums;
import com.fenrivo.ui.SubForums;
import com.fenrivo.views.BottomTabBar;
import com.fenrivo.views.TitleTab;

public class ForumsActivity extends BasicActivity
{

   protected TitleTab titleTab;

   /**
    * Id of the last tapped title tab, starting at 0; a repeat tap on the same id is ignored.
    */
   protected int filter;

   @Override
   protected void findViews()
   {
      super.findViews();

      titleTab = (TitleTab) findViewById(R.id.title_tab);
   }

   @Override
   protected void init()
   {
      super.init();
      // Set after super.init() so that findViews(), which runs later, also finds the bottom tab
      // bar.
      isSetBottomBar = true;
   }

   @Override
   protected void createUI()
   {
      super.createUI();

      // Hides the title bar so the title tabs are shown in its place.
      titlebar.setVisibility(View.GONE);
      tabBar.setActive(BottomTabBar.ACTIVE_FORUMS);

      titleTab.setTabLeftText(R.string.forums_all);
      titleTab.setTabRightText(R.string.forums_sub);
      titleTab.setTextColor(Color.WHITE);
      titleTab.setShadow(true);
   }

   @Override
   protected void setListeners()
   {
      super.setListeners();
      titleTab.setOnTabLeftClickListener(titleTabListener);
      titleTab.setOnTabRightClickListener(titleTabListener);
   }

   private View.OnClickListener titleTabListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
         int id = v.getId();
         if (filter != id)
         {
            filter = id;
            // 1: 左侧标签(全部版块)
            if(id == TitleTab.TAB_LEFT)
            {
               Intent intent = new Intent(ForumsActivity.this, Forums.class);
               startActivity(intent);
               overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
            }
            else
            {
               Intent intent = new Intent(ForumsActivity.this, SubForums.class);
               startActivity(intent);
               overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
            }
         }
      }
   };

  

}
