/*
 * Slides the sidebar horizontally by absolute pixels and, at the animation's end, records the new
 * shown state in the SidebarManager. When hiding, the last 2% of the animation stops translating
 * and instead writes the hidden right margin into the layout, so the sidebar keeps its final place
 * after the animation ends.
 */
package com.selvirex.RayControl;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public final class SidebarAnimation extends TranslateAnimation
{ 
	private RelativeLayout.LayoutParams params;
	private ButtonSideBar sidebar;
	private int margin;
	private SidebarManager sidebarManager;

	public SidebarAnimation(float fromX, float toX, ButtonSideBar sidebar, RelativeLayout.LayoutParams params, int margin)
	{
		super(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		sidebarManager = sidebar.getActivity().getSidebarManager();
		this.params = params;
		this.sidebar = sidebar;
		this.margin = margin;
	}
	

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		if (margin == SidebarGestureListener.hiddenMargin)
 		{
			if (interpolatedTime > 0.98f)
			{  
				params.rightMargin = margin;
				(sidebar.getActivity().findViewById(R.id.sidebar)).setLayoutParams(params);	
			}
			else
			{
				super.applyTransformation(interpolatedTime, t);
			}
		}
		else
		{
			super.applyTransformation(interpolatedTime, t);
		}
		// Compared exactly, so the shown state is set only when interpolatedTime reaches 1.
		if (interpolatedTime == 1f)
		{
			if (margin == SidebarGestureListener.hiddenMargin)
				sidebarManager.setSidebarShown(false);
			else
				sidebarManager.setSidebarShown(true);
		}
	}
}
