/*
 * Shared look for the TV screens: an ARGB palette, sizes in units of a 1080-pixel-tall display,
 * and factories for text views, buttons, rows, columns and small brand marks. Focusable views get
 * a StateListDrawable background whose focused state adds a SIGNAL-coloured ring. They also get a
 * focus listener from scaleOnFocus that scales the view, lifts it with elevation and can call
 * back. Each helper either builds a new view or changes the one it is given; callers still add the
 * results to their own layouts.
 */
package ch.dorvirex.tv.android;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class TvStyle
{
  /**
   * Opaque ARGB colours; several names share a value, so one can be changed without the others.
   */
  static final int BLACK=0xFF090A0A,GRAPHITE=0xFF2A2C2C,ELEVATED=0xFF2A2C2C,RAISED=0xFF1A1B1D,SIGNAL=0xFFFC5F39,WHITE=0xFFFDFDFC,SECONDARY=0xFFD9DAD8,GLUT=0xFFFC5F39;
  static final int BORDER=0xFF6B6E6D,DIVIDER=0xFF2A2C2C,TEXT2=0xFFD9DAD8;
  /**
   * Cubic-bezier easing with control points (0.2,0) and (0,1): starts quickly and settles slowly,
   * used for focus scaling.
   */
  private static final Interpolator STANDARD=new PathInterpolator(0.2f,0f,0f,1f);
  /**
   * Corner radii in design units, converted to pixels by radiusPx.
   */
  static final int R_CARD=12,R_CHIP=6,R_CONTROL=8,R_SHEET=20;
  static final float BUTTON_SCALE=1.04f,CARD_SCALE=1.08f;

  static float px(Activity activity,float tv)
  {
    // Design units scale with display height: 24 becomes 48 px on a 2160-pixel-tall screen and 16
    // px on a 720-pixel one.
    return tv*activity.getResources().getDisplayMetrics().heightPixels/1080f;
  }

  static Typeface font(Activity activity,int resource)
  {
    // Any failure to load the font resource falls back to the platform sans-serif face.
    try { return activity.getResources().getFont(resource); }
    catch(Exception error){ return Typeface.SANS_SERIF; }
  }

  static int dp(Activity activity,int value)
  {
    return Math.round(value*activity.getResources().getDisplayMetrics().density);
  }

  static TextView text(Activity activity,String value,int tv)
  {
    TextView text=new TextView(activity);
    text.setText(value);
    text.setTextColor(WHITE);
    // Body text is capped below the guide size: tv 16 gives min(24, 24) = 24, tv 30 gives min(40,
    // 28) = 28.
    text.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(activity,Math.min(guide(tv),tv<=16?24:28)));
    text.setTypeface(font(activity,R.font.geist_regular));
    text.setFontFeatureSettings("kern");
    text.setIncludeFontPadding(false);
    return text;
  }

  static TextView title(Activity activity,String value,int tv)
  {
    TextView text=text(activity,value,tv);
    // Titles take the full guide size, so tv 30 is 40 units here against 28 from text.
    text.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(activity,guide(tv)));
    text.setTypeface(font(activity,R.font.geist_medium));
    return text;
  }

  static GradientDrawable shape(int fill,int stroke)
  {
    // The radius 14 here is raw pixels, not design units.
    return shape(fill,stroke,14);
  }

  static GradientDrawable shape(int fill,int stroke,int radius)
  {
    GradientDrawable shape=new GradientDrawable();
    shape.setColor(fill);
    shape.setCornerRadius(radius);
    // A stroke colour of 0 means no border; the 2 px width is raw pixels.
    if(stroke!=0) shape.setStroke(2,stroke);
    return shape;
  }

  static void focusable(View view){
    focusable(view,false);
  }

  static void focusable(View view,boolean inverse){
    // Inverse controls sit on a white idle fill instead of graphite.
    int layer=inverse?WHITE:GRAPHITE,text=inverse?BLACK:WHITE;
    float focusRing=ringPx(view.getContext());
    StateListDrawable states=new StateListDrawable();
    // StateListDrawable picks the first matching entry, so focus wins over pressed and selected,
    // and the empty set must stay last as the fallback.
    states.addState(new int[]{android.R.attr.state_focused},shapePx(WHITE,SIGNAL,1000,focusRing));
    states.addState(new int[]{android.R.attr.state_pressed},shape(SECONDARY,0,1000));
    states.addState(new int[]{android.R.attr.state_selected},shape(WHITE,0,1000));
    // Masking with 0x80FFFFFF cuts the opaque alpha to half for the disabled fill.
    states.addState(new int[]{-android.R.attr.state_enabled},shape(layer&0x80FFFFFF,0,1000));
    states.addState(new int[]{},shape(layer,0,1000));
    view.setBackground(states);
    view.setFocusable(true);
    // Each call gives the view a freshly generated id, replacing any earlier one.
    view.setId(View.generateViewId());
    scaleOnFocus(view,null);
    // Only TextView subclasses, such as Button, get the state-dependent text colour.
    if(view instanceof TextView)
    {
      // Text turns black on the light focused, pressed and selected fills; inverse controls stay black.
      int focused=BLACK,idle=inverse?BLACK:text;
      ((TextView)view).setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_focused},{android.R.attr.state_pressed},{android.R.attr.state_selected},{}},new int[]{focused,focused,focused,idle}));
    }
  }

  static GradientDrawable shape(int fill,int stroke,int radius,int width)
  {
    GradientDrawable shape=new GradientDrawable();
    shape.setColor(fill);
    // Radius and stroke are tripled: radius 4 with width 1 gives 12 px corners and a 3 px stroke.
    shape.setCornerRadius(radius*3);
    shape.setStroke(width*3,stroke);
    return shape;
  }

  static GradientDrawable shapePx(int fill,int stroke,float radius,float width)
  {
    GradientDrawable shape=new GradientDrawable();
    shape.setColor(fill);
    shape.setCornerRadius(radius);
    // Width is rounded and kept at least 1 px, so a width of 0 still draws a 1 px stroke in the
    // given colour.
    shape.setStroke(Math.max(1,Math.round(width)),stroke);
    return shape;
  }

  static float ringPx(Context context)
  {
    // Three design units, never below 2 px: 3 px at 1080 pixels tall, 6 px at 2160, and the floor
    // of 2 at 720.
    return Math.max(2,3*context.getResources().getDisplayMetrics().heightPixels/1080f);
  }

  static float radiusPx(Context context,float tv)
  {
    // Same scaling as px, but it needs only a Context rather than an Activity.
    return tv*context.getResources().getDisplayMetrics().heightPixels/1080f;
  }

  static GradientDrawable focusShape(Context context,int fill,int radius)
  {
    // The radius is in design units; the SIGNAL outline uses the focus-ring width.
    return shapePx(fill,SIGNAL,radiusPx(context,radius),ringPx(context));
  }

  static GradientDrawable focusRing(Context context,int radius)
  {
    return focusShape(context,Color.TRANSPARENT,radius);
  }

  // Raises the focused view with an elevation shadow.
  static void glow(View view,boolean focused){
    // The context is cast to Activity for dp; the view is lifted 12 dp when focused and set to 0
    // otherwise.
    view.setElevation(dp((Activity)view.getContext(),focused?12:0));
  }

  static void scaleOnFocus(View view,Runnable fetch){
    scaleOnFocus(view,fetch,null);
  }

  static void scaleOnFocus(View view,Runnable fetch,Consumer<Boolean> change){
    scaleOnFocus(view,fetch,change,BUTTON_SCALE);
  }

  static void scaleOnFocus(View view,Runnable fetch,Consumer<Boolean> change,float peak)
  {
    // This listener replaces any focus listener the view already had, so extra focus reactions
    // must go through change or fetch.
    view.setOnFocusChangeListener((child,focused)->{
      if(change!=null) change.accept(focused);
      // With animators disabled, the view snaps to full size even when focused, so focus then
      // shows only through background and elevation.
      boolean animate=ValueAnimator.areAnimatorsEnabled();
      // Cancel any running focus animation first.
      child.animate().cancel();
      // Grows to peak over 240 ms on focus and shrinks back to 1 over 180 ms.
      if(animate)
        child.animate().scaleX(focused?peak:1f).scaleY(focused?peak:1f).setDuration(focused?240:180)
          .setInterpolator(TvStyle.STANDARD).start();
      else
      {
        child.setScaleX(1f);
        child.setScaleY(1f);
      }
      glow(child,focused);
      // fetch runs after the visual update, and only when focus is gained.
      if(focused&&fetch!=null) fetch.run();
    });
  }

  static void cardFocus(View view,Runnable change)
  {
    // Cards default to the RAISED idle fill.
    cardFocus(view,change,RAISED);
  }

  static void cardFocus(View view,Runnable change,int idle)
  {
    StateListDrawable states=new StateListDrawable();
    Context context=view.getContext();
    states.addState(new int[]{android.R.attr.state_focused},focusShape(context,GRAPHITE,R_CARD));
    // A width of 0 becomes a 1 px transparent stroke in shapePx, so the idle card shows no border.
    states.addState(new int[]{},shapePx(idle,Color.TRANSPARENT,radiusPx(context,R_CARD),0));
    view.setBackground(states);
    view.setFocusable(true);
    view.setClickable(true);
    view.setId(View.generateViewId());
    // Cards use BUTTON_SCALE here, and change runs only when focus arrives.
    scaleOnFocus(view,change);
  }

  static StateListDrawable inputBackground(Context context)
  {
    StateListDrawable shape=new StateListDrawable();
    shape.addState(new int[]{android.R.attr.state_focused},focusShape(context,GRAPHITE,R_CONTROL));
    // Unfocused inputs keep a 1 px BORDER outline on the graphite fill.
    shape.addState(new int[]{},shapePx(GRAPHITE,BORDER,radiusPx(context,R_CONTROL),1));
    return shape;
  }

  static TextView wordmark(Activity activity,float tv)
  {
    TextView text=new TextView(activity);
    SpannableString value=new SpannableString("IP Television+");
    // Only the last character takes the SIGNAL colour; the rest keeps the WHITE text colour.
    value.setSpan(new ForegroundColorSpan(SIGNAL),value.length()-1,value.length(),0);
    text.setText(value);
    text.setTextColor(WHITE);
    text.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(activity,tv));
    text.setTypeface(font(activity,R.font.geist_medium));
    text.setIncludeFontPadding(false);
    text.setSingleLine(true);
    text.setContentDescription("IP Television+");
    return text;
  }

  static View signet(Activity activity)
  {
    // Sizes in design units: a 16-unit square, 4-unit corners, a 2.5-unit dot radius, and a stroke
    // of at least 1 px.
    float outer=px(activity,16),corner=px(activity,4),origin=px(activity,2.5f),stroke=Math.max(1,px(activity,1));
    View view=new View(activity)
    {
      private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);

      @Override protected void onDraw(Canvas canvas)
      {
        // Insetting by half the stroke keeps the whole outline inside the view bounds.
        RectF line=new RectF(stroke/2,stroke/2,getWidth()-stroke/2,getHeight()-stroke/2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BLACK);
        canvas.drawRoundRect(line,corner,corner,paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(BORDER);
        canvas.drawRoundRect(line,corner,corner,paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(SIGNAL);
        // The dot centre sits two radii in from the bottom-right corner, so its edge is one radius
        // from each side.
        canvas.drawCircle(getWidth()-2*origin,getHeight()-2*origin,origin,paint);
      }
    };
    // These params are replaced when a parent adds the view with its own, as arjoLine does.
    view.setLayoutParams(new LinearLayout.LayoutParams(Math.round(outer),Math.round(outer)));
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return view;
  }

  static LinearLayout arjoLine(Activity activity)
  {
    LinearLayout line=row(activity);
    line.setGravity(Gravity.CENTER_VERTICAL);
    // The row carries the spoken description, while the mark and caption are hidden from
    // accessibility, so the line is read once.
    line.setContentDescription("Ein Produkt von NORDWIND STUDIO");
    View glyph=signet(activity);
    LinearLayout.LayoutParams mark=new LinearLayout.LayoutParams(Math.round(px(activity,16)),Math.round(px(activity,16)));
    mark.rightMargin=Math.round(px(activity,10));
    line.addView(glyph,mark);
    TextView text=new TextView(activity);
    text.setText("EIN PRODUKT VON NORDWIND STUDIO");
    text.setTextColor(SECONDARY);
    text.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(activity,12));
    // Letter spacing in ems, widening the uppercase caption.
    text.setLetterSpacing(0.16f);
    text.setTypeface(font(activity,R.font.geist_mono_regular));
    text.setIncludeFontPadding(false);
    text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    line.addView(text);
    return line;
  }

  static Button button(Activity activity,String label,Runnable action)
  {
    return button(activity,label,false,action);
  }

  static Button button(Activity activity,String label,boolean inverse,Runnable action)
  {
    Button button=new Button(activity);
    button.setText(label);
    button.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(activity,24));
    button.setAllCaps(false);
    button.setTypeface(font(activity,R.font.geist_medium));
    // The TextView minimums are cleared, then only a View minimum height of 64 design units is
    // kept.
    button.setMinHeight(0);
    button.setMinimumHeight(Math.round(px(activity,64)));
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setPadding(dp(activity,18),0,dp(activity,18),0);
    // Removing the state list animator drops the default press elevation, leaving elevation to
    // glow.
    button.setStateListAnimator(null);
    focusable(button,inverse);
    // The listener ignores the clicked view and just runs the action.
    button.setOnClickListener(view->action.run());
    return button;
  }

  static LinearLayout column(Activity activity)
  {
    LinearLayout layout=new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  static LinearLayout row(Activity activity)
  {
    LinearLayout layout=new LinearLayout(activity);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    return layout;
  }

  static void pad(Activity activity,View view,int horizontal,int vertical)
  {
    view.setPadding(dp(activity,horizontal),dp(activity,vertical),dp(activity,horizontal),dp(activity,vertical));
  }

  static void fullscreen(Activity activity)
  {
    // These flags hide the status and navigation bars; sticky immersive mode lets them reappear
    // briefly after a swipe and then hide again.
    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  /** Guide text size in TV px; px() scales TV px by display height / 1080. */
  static float guide(int tv)
  {
    // Steps: 16 or less gives 24, up to 20 gives 28, up to 24 gives 32, up to 30 gives 40, up to
    // 36 gives 52, and anything larger gives 72.
    return tv<=16 ? 24f : tv<=20 ? 28f : tv<=24 ? 32f : tv<=30 ? 40f : tv<=36 ? 52f : 72f;
  }
}
