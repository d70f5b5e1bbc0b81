/*
 * Opens and closes the sidebar from gestures on the swipe area: a fling whose finger moved left
 * opens it, any other fling closes it, and a single tap toggles it. Each slide starts a
 * SidebarAnimation on the sidebar together with a CanvasScaleAnimation on the stream view. The
 * slide distance and both right margins are static, shared with SidebarAnimation and
 * SidebarManager, and recomputed from dimension resources by initDimensions. While the sidebar's
 * leftSwipe or rightSwipe flag is set, further flings or taps start no new animation.
 */
package com.selvirex.RayControl;

import android.content.Context;
import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/**
  * This class used to perform animation of sidebar slide in/out
  */ 
public final class SidebarGestureListener extends GestureDetector.SimpleOnGestureListener 
{
    private ButtonSideBar sidebar;
    private RelativeLayout.LayoutParams sidebarLayoutParams;
    public static int slideDistance;
    public static int hiddenMargin;
    public static int shownMargin;

    public SidebarGestureListener(ButtonSideBar sidebar)
    {
		this.sidebar = sidebar;
		initDimensions(sidebar.getContext());
	}
	
    public static void initDimensions(Context context)
    {
		Resources res = context.getResources();
		// Example: sidebar 300, shadow 20 and swipe 40 px give a slideDistance of 240 and a
		// hiddenMargin of -240, so hiding offsets the sidebar by its width minus shadow and swipe.
		slideDistance = (int)res.getDimension(R.dimen.sidebar_width)
					- (int)res.getDimension(R.dimen.sidebar_shadow_width) 
					- (int)res.getDimension(R.dimen.swipe_width);
		hiddenMargin = 
			- (int)res.getDimension(R.dimen.sidebar_width) // width of sidebar menu
			+ (int)res.getDimension(R.dimen.sidebar_shadow_width) // exclude shadow
			+ (int)res.getDimension(R.dimen.swipe_width);
		shownMargin = 0;
	}	


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
	    if (!sidebar.isEnabled()) return false;

		// onScroll relies on this threshold of 5 when it passes a velocity of 6 to start a slide.
		if (velocityX > 5 && !sidebar.getLeftSwipe()) 
		{
			sidebar.setLeftSwipe(true);
			TranslateAnimation animation;
			CanvasScaleAnimation canvasAnimation;
			if (sidebarLayoutParams == null)
			{
				sidebarLayoutParams = (RelativeLayout.LayoutParams)(sidebar.getActivity().findViewById(R.id.sidebar)).getLayoutParams();
			}
			
			// Raw coordinates are used; e1 minus e2 is positive when the finger moved left, which
			// opens the sidebar.
			float dx = e1.getRawX() - e2.getRawX();
			
			if(dx > 0)
			{
				// When opening, the final margin is set first and the animation translates from
				// slideDistance back to 0; when closing, SidebarAnimation applies the hidden
				// margin near its end.
				sidebarLayoutParams.rightMargin = shownMargin;
				animation = new SidebarAnimation(slideDistance, 0, sidebar, sidebarLayoutParams, shownMargin);
				canvasAnimation = new CanvasScaleAnimation(true);
			}
			else
			{	
				animation = new SidebarAnimation(0, slideDistance, sidebar, sidebarLayoutParams, hiddenMargin);
				canvasAnimation = new CanvasScaleAnimation(false);
			}
			
			animation.setDuration(500);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			(sidebar.getActivity().findViewById(R.id.sidebar)).setLayoutParams(sidebarLayoutParams);
			if ((sidebar.getStreamView() == null)) sidebar.setStreamView(sidebar.getActivity().findViewById(R.id.surfaceView1));
			sidebar.getStreamView().startAnimation(canvasAnimation);
			(sidebar.getActivity().findViewById(R.id.sidebar)).startAnimation(animation);	
		}
		
		return true;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
	    if (!sidebar.isEnabled()) return false;
	    
		sidebarLayoutParams = (RelativeLayout.LayoutParams)(sidebar.getActivity().findViewById(R.id.sidebar)).getLayoutParams();
		// GestureDetector reports distanceX as positive for leftward motion, so the offset grows
		// as the finger drags left; past 10 px while the margin is below -100, a synthetic fling
		// opens the sidebar.
		sidebar.setSwipeOffset(sidebar.getSwipeOffset() + distanceX);
		if ( (sidebar.getSwipeOffset() > 10)&& 
		     (sidebarLayoutParams.rightMargin < -100) )
		{
			onFling(e1, e2, 6.0f, 6.0f);
		}

		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
	    if (!sidebar.isEnabled()) return false;
	    
		sidebarLayoutParams = (RelativeLayout.LayoutParams)(sidebar.getActivity().findViewById(R.id.sidebar)).getLayoutParams();
	
		if (!sidebar.getRightSwipe())
		{
			sidebar.setRightSwipe(true);
			TranslateAnimation animation;
			CanvasScaleAnimation canvasAnimation;
			
			// Any margin other than shownMargin counts as hidden, so a tap while the sidebar is
			// partly out opens it.
			if(sidebarLayoutParams.rightMargin != shownMargin)
			{
				sidebarLayoutParams.rightMargin = shownMargin;
				animation = new SidebarAnimation(slideDistance, 0, sidebar, sidebarLayoutParams, shownMargin);
				canvasAnimation = new CanvasScaleAnimation(true);
			}	
			else
			{
				animation = new SidebarAnimation(0, slideDistance, sidebar, sidebarLayoutParams, hiddenMargin);
				canvasAnimation = new CanvasScaleAnimation(false);
			}

			animation.setDuration(500);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			(sidebar.getActivity().findViewById(R.id.sidebar)).setLayoutParams(sidebarLayoutParams);
			if ((sidebar.getStreamView() == null)) sidebar.setStreamView(sidebar.getActivity().findViewById(R.id.surfaceView1));
			sidebar.getStreamView().startAnimation(canvasAnimation);
			(sidebar.getActivity().findViewById(R.id.sidebar)).startAnimation(animation);

		}
			
		return true;
	}
}
