/*
 * Base for detail screens, with a title-bar back button; that button and the back key both call
 * back(), which finishes the screen instead of asking to exit.
 */
package com.fenrivo.activity;

import com.fenrivo.views.BasicTitleBar;

public class ContentActivity extends BasicActivity
{

   @Override
   protected void onBackKeyDown()
   {
      back();
   }

   @Override
   protected void setViews()
   {
      // The back button is set before subclass view setup in the super call.
      titlebar.setBackButton();
      super.setViews();
   }

   @Override
   protected void setListeners()
   {
      super.setListeners();
      titlebar.setOnLeftButtonClickListener(backOnClickListener);
   }

   private BasicTitleBar.OnLeftButtonClickListener backOnClickListener = new BasicTitleBar.OnLeftButtonClickListener()
   {
      @Override
      public void onClick()
      {
         back();
      }
   };


}
