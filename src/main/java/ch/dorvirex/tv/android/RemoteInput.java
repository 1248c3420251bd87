/*
 * Turns remote-control key presses and scroll-wheel motion into calls on a Host. While live, these
 * are channel steps, group steps, digit entry, recall, number pad, info and menu actions;
 * otherwise they are relative seeks. key and motion each return whether the event was consumed.
 * The captured set remembers every key code whose press was consumed, so its release is consumed
 * too. Key repeats and wheel channel changes share lastAction, so they debounce against each
 * other; target clamps a seek position built from a delta.
 */
package ch.dorvirex.tv.android;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashSet;
import java.util.Set;

final class RemoteInput
{
  private final Host host;
  /**
   * Key codes whose ACTION_DOWN was handled; a release is consumed only if its code is removed
   * from here.
   */
  private final Set<Integer> captured=new HashSet<>();
  /**
   * Event time of the last channel change or seek; MIN_VALUE means none yet, so the first repeat
   * is never throttled.
   */
  private long lastAction=Long.MIN_VALUE;
  private long lastGroup=Long.MIN_VALUE;
  /**
   * Fractional scroll ticks carried between motion events, signed by the current wheel direction.
   */
  private float scroll;
  /**
   * Set once a held select has opened the number pad, so that release neither commits nor shows
   * info.
   */
  private boolean longDone;

  RemoteInput(Host host)
  {
    this.host=host;
  }

  boolean key(KeyEvent event)
  {
    int code=event.getKeyCode();
    boolean select=code==KeyEvent.KEYCODE_DPAD_CENTER || code==KeyEvent.KEYCODE_ENTER || code==KeyEvent.KEYCODE_NUMPAD_ENTER;
    // On release, select acts only if its press was captured while live and no long press fired:
    // pending digits are committed, otherwise info opens.
    if(event.getAction()==KeyEvent.ACTION_UP)
    {
      boolean owned=captured.remove(code);
      if(owned && select && host.live() && !host.menuOpen() && !longDone)
      {
        if(host.pendingDigits()) host.commit();
        else host.info();
      }
      return owned;
    }
    if(event.getAction()!=KeyEvent.ACTION_DOWN) return false;
    if(host.live() && !host.menuOpen())
    {
      int digit=digit(code);
      // Top-row and numpad digits both count; held repeats stay consumed but enter the digit only
      // once.
      if(digit>=0)
      {
        captured.add(code);
        if(event.getRepeatCount()==0) host.digit(digit);
        return true;
      }
      if(code==KeyEvent.KEYCODE_LAST_CHANNEL)
      {
        captured.add(code);
        if(event.getRepeatCount()==0) host.recall();
        return true;
      }
    }
    // Info and menu open the menu once per press, live or not.
    if(!host.menuOpen() && (code==KeyEvent.KEYCODE_INFO || code==KeyEvent.KEYCODE_MENU))
    {
      captured.add(code);
      if(event.getRepeatCount()==0) host.openMenu();
      return true;
    }
    if(select && !host.menuOpen())
    {
      captured.add(code);
      if(host.live())
      {
        // Holding select opens the number pad once per press.
        if(event.getRepeatCount()==0) longDone=false;
        else if(!longDone && event.getEventTime()-event.getDownTime()>=LONG_PRESS_MS)
        { longDone=true; host.numberPad(); }
        return true;
      }
      if(event.getRepeatCount()==0) host.openMenu();
      return true;
    }
    // A select key that is already captured stays consumed.
    if(captured.contains(code) && select) return true;
    boolean channelKey=code==KeyEvent.KEYCODE_CHANNEL_UP || code==KeyEvent.KEYCODE_CHANNEL_DOWN;
    boolean seekKey=code==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || code==KeyEvent.KEYCODE_MEDIA_REWIND;
    // With the menu open, only channel and seek keys continue; all other keys are returned
    // unconsumed.
    if(host.menuOpen() && !channelKey && !seekKey) return false;
    if(host.live() && (code==KeyEvent.KEYCODE_DPAD_LEFT || code==KeyEvent.KEYCODE_DPAD_RIGHT))
    {
      captured.add(code);
      long time=event.getEventTime();
      // A fresh press always steps the group; held repeats step at most once per 300 ms.
      if(event.getRepeatCount()==0 || lastGroup==Long.MIN_VALUE || time-lastGroup>=GROUP_DEBOUNCE_MS)
      {
        lastGroup=time;
        host.group(code==KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
      }
      return true;
    }
    int delta;
    // Live, up/down and the channel keys move by channel; otherwise left/right and
    // fast-forward/rewind seek. Live left/right were already taken as group steps above.
    if(host.live()) delta=(code==KeyEvent.KEYCODE_DPAD_UP || code==KeyEvent.KEYCODE_CHANNEL_UP) ? 1 : code==KeyEvent.KEYCODE_DPAD_DOWN || code==KeyEvent.KEYCODE_CHANNEL_DOWN ? -1 : 0;
    else delta=(code==KeyEvent.KEYCODE_DPAD_RIGHT || code==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) ? 1 : code==KeyEvent.KEYCODE_DPAD_LEFT || code==KeyEvent.KEYCODE_MEDIA_REWIND ? -1 : 0;
    if(delta==0) return false;
    captured.add(code);
    long time=event.getEventTime();
    long debounce=host.live() ? CHANNEL_DEBOUNCE_MS : REPEAT_DEBOUNCE_MS;
    // Repeats are throttled to one action per 300 ms when live and per 150 ms when seeking; the
    // first press always passes.
    if(event.getRepeatCount()!=0 && lastAction!=Long.MIN_VALUE && time-lastAction<debounce) return true;
    lastAction=time;
    // A seek press moves 10 s; from the fifth repeat on, each passing step moves 30 s.
    if(host.live()) host.channel(delta);
    else host.seek(delta*(event.getRepeatCount()>=HOLD_SKIP_REPEATS ? SEEK_HOLD_MS : SEEK_TAP_MS));
    return true;
  }

  boolean motion(MotionEvent event)
  {
    // Rotary encoders report AXIS_SCROLL; pointer devices prefer horizontal scroll and fall back
    // to vertical; other sources are not handled.
    if(event.getAction()!=MotionEvent.ACTION_SCROLL || host.menuOpen()) return false;
    float raw;
    if(event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) raw=event.getAxisValue(MotionEvent.AXIS_SCROLL);
    else if(event.isFromSource(InputDevice.SOURCE_CLASS_POINTER))
    {
      raw=event.getAxisValue(MotionEvent.AXIS_HSCROLL);
      if(!(Math.abs(raw)>0)) raw=event.getAxisValue(MotionEvent.AXIS_VSCROLL);
    }
    else return false;
    if(!Float.isFinite(raw) || raw==0) return false;
    // Reversing the wheel discards the carried remainder.
    if(Math.signum(scroll)!=Math.signum(raw)) scroll=0;
    scroll+=raw;
    // Whole ticks, capped at three: 0.6 then 0.7 gives 1.3, so one step with 0.3 carried; 4.5
    // gives three steps and only the 0.5 fraction stays.
    int move=(int)Math.min(MAX_SCROLL_STEPS,Math.abs(scroll));
    if(move>0)
    {
      int direction=scroll>0 ? 1 : -1;
      scroll=direction*(Math.abs(scroll)-(float)Math.floor(Math.abs(scroll)));
      if(host.live())
      {
        long time=event.getEventTime();
        if(lastAction==Long.MIN_VALUE || time-lastAction>=CHANNEL_DEBOUNCE_MS)
        {
          lastAction=time;
          host.channel(direction);
        }
        scroll=0; // one deliberate channel; surplus wheel ticks must not stack onto repeat debounce
      }
      else host.seek(direction*move*SCROLL_SEEK_MS);
    }
    return true;
  }

  /**
   * Negative positions count as 0, a large positive delta saturates at Long.MAX_VALUE, and a
   * negative duration leaves the result unbounded. Position 5000 with delta -10000 gives 0; with
   * duration 60000 and delta 60000 it gives 60000.
   */
  static long target(long position,long duration,long delta)
  {
    long previous=Math.max(0,position);
    long next=delta>0 && previous>Long.MAX_VALUE-delta ? Long.MAX_VALUE : previous+delta;
    next=Math.max(0,next);
    return duration>=0 ? Math.min(duration,next) : next;
  }

  private static int digit(int code)
  {
    // Returns 0 to 9 for top-row or numpad digit keys and -1 for anything else.
    return code>=KeyEvent.KEYCODE_0 && code<=KeyEvent.KEYCODE_9 ? code-KeyEvent.KEYCODE_0 : code>=KeyEvent.KEYCODE_NUMPAD_0 && code<=KeyEvent.KEYCODE_NUMPAD_9 ? code-KeyEvent.KEYCODE_NUMPAD_0 : -1;
  }

  private static final long REPEAT_DEBOUNCE_MS=150, CHANNEL_DEBOUNCE_MS=300, GROUP_DEBOUNCE_MS=300, SEEK_TAP_MS=10_000, SEEK_HOLD_MS=30_000, SCROLL_SEEK_MS=10_000, LONG_PRESS_MS=500;
  private static final int HOLD_SKIP_REPEATS=5, MAX_SCROLL_STEPS=3;

  /**
   * Only live, menuOpen, channel, seek and openMenu must be implemented; the other callbacks
   * default to doing nothing and pendingDigits to false.
   */
  interface Host
  {
    boolean live();
    boolean menuOpen();
    default boolean pendingDigits(){ return false; }
    void channel(int direction);
    void seek(long delta);
    void openMenu();
  default void info(){}
  default void commit(){}
  default void recall(){}
  default void digit(int digit){}
  default void numberPad(){}
  default void group(int direction){}
  }
}
