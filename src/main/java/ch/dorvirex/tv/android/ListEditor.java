/*
 * Shows a TV settings screen where the user edits lists of categories, channels and the start
 * page, with a back button and three tabs across the top. A tab press sets the page, and render
 * clears the rows and rebuilds them for that page. Every edit writes to the Lists store, then goes
 * through changed(), which tells the Host and rebuilds the rows. Choices and new names are asked
 * for in AlertDialogs. The chosen area and channel group live in fields, so they survive each
 * rebuild.
 */
package ch.dorvirex.tv.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The layout is a vertical column: a tab bar on top and a scrolling column of rows below it that
 * is rebuilt in place.
 */
final class ListEditor extends LinearLayout {
    /**
     * Callbacks into the owner: the full entry list, the favorite ids, favorite toggling, a notice
     * after each edit, and closing the editor.
     */
    interface Host {
        List<Entry> all();
        Set<String> favorites();
        void toggleFavorite(Entry entry);
        void changed();
        void close();
    }

    private final Activity activity;
    private final Lists lists;
    private final Host host;
    private final ScrollView scroll;
    private final LinearLayout rows;
    private final Map<String, Button> tabs = new LinkedHashMap<>();
    /**
     * Key of the active tab: "categories", "channels" or "home".
     */
    private String page;
    /**
     * Area shown on the categories page; it is kept across tab switches.
     */
    private String area = "live";
    /**
     * Starts null, so the first channels render picks a default list.
     */
    private String group;

    ListEditor(Activity activity, Lists lists, String page, Host host) {
        super(activity); this.activity = activity; this.lists = lists; this.host = host; this.page = page;
        // Side padding is 5% of screen width but at least 32dp; on a 1920px-wide screen that gives
        // 96px unless 32dp is larger.
        setOrientation(VERTICAL); int side = Math.max(Math.round(activity.getResources().getDisplayMetrics().widthPixels*.05f), TvStyle.dp(activity,32));
        setPadding(side,TvStyle.dp(activity,8),side,TvStyle.dp(activity,8)+Math.round(activity.getResources().getDisplayMetrics().heightPixels*.05f));
        LinearLayout bar = TvStyle.row(activity); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(TvStyle.button(activity,"‹ Zurück",host::close),new LinearLayout.LayoutParams(WRAP_CONTENT,d(40)));
        TextView title=TvStyle.title(activity,"Meine Listen",28); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); tp.leftMargin=d(18); bar.addView(title,tp);
        String[] keys={"categories","channels","home"},labels={"Kategorien","Sender","Jetzt"};
        // A tab press renders with first=true, so focus goes back to the pressed tab rather than
        // into the rows.
        for(int i=0;i<3;i++){String key=keys[i]; Button b=TvStyle.button(activity,labels[i],()->{this.page=key;render(true);});
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(WRAP_CONTENT,d(40));p.leftMargin=d(8);bar.addView(b,p);tabs.put(key,b);}
        addView(bar,new LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // The scroll view gets height 0 with weight 1 so it fills the space under the bar; render
        // runs last because it reads the tabs map filled above.
        scroll=new ScrollView(activity); scroll.setClipToPadding(false); scroll.setPadding(0,d(14),0,d(24)); rows=TvStyle.column(activity); scroll.addView(rows); addView(scroll,new LayoutParams(MATCH_PARENT,0,1)); render(true);
    }
    private int d(int v){return TvStyle.dp(activity,v);} String page(){return page;}

    /**
     * Remembers the index of the focused row, rebuilds, then focuses the same index clamped to the
     * new row count; with focus on index 5 and only 3 rows left, index 2 gets focus, and with
     * nothing focused (-1) index 0 does.
     */
    private void render(boolean first){
        int focus=-1; for(int i=0;i<rows.getChildCount();i++) if(rows.getChildAt(i).hasFocus()) focus=i; tabs.forEach((k,b)->b.setSelected(k.equals(page))); rows.removeAllViews();
        if(page.equals("categories")) categories(); else if(page.equals("channels")) channels(); else home();
        if(first) tabs.get(page).requestFocus(); else if(rows.getChildCount()>0) rows.getChildAt(Math.max(0,Math.min(focus,rows.getChildCount()-1))).requestFocus();
    }
    /**
     * The host is told first, and the rebuild keeps focus on the row position instead of jumping
     * to the tab.
     */
    private void changed(){host.changed(); render(false);}

    /**
     * Distinct group names in first-seen order for entries of the given area; episode entries
     * count as "series" through Lists.area.
     */
    private Collection<String> groupsOf(String area){LinkedHashSet<String>g=new LinkedHashSet<>(); for(Entry e:host.all())if(Lists.area(e).equals(area))g.add(e.group); return g;}
    private void categories(){
        // The dialog index maps straight into AREAS because AREA_LABELS is parallel to it.
        rows.addView(picker("Bereich: "+Lists.areaLabel(area)+" ⌄",()->choose("Bereich",Lists.AREA_LABELS,i->{area=Lists.AREAS[i]; render(false);})));
        // Groups come back with the saved order first, then groups not yet in the saved order.
        List<String> items=lists.ordered(area,groupsOf(area)); long hidden=items.stream().filter(g->lists.groupHidden(area,g)).count();
        note((items.size()-hidden)+" von "+items.size()+" sichtbar · OK: ein-/ausblenden · OK halten: umbenennen, verschieben");
        // Menu index 0 renames; 1 moves up (-1) and 2 moves down (+1) within the current item
        // list. h is captured at render time, which is fine because each change rebuilds the rows.
        for(String g:items){boolean h=lists.groupHidden(area,g); rows.addView(row(lists.groupName(area,g),h?"Ausgeblendet":"Sichtbar",h,()->{lists.setGroupHidden(area,g,!h);changed();},()->choose(lists.groupName(area,g),new String[]{"Umbenennen …","Nach oben","Nach unten"},p->{if(p==0)rename(lists.groupName(area,g),v->{lists.renameGroup(area,g,v);changed();});else{lists.move(area,items,g,p==1?-1:1);changed();}})));}
        // The reset button appears only while a saved order exists for this area.
        if(items.isEmpty()) note("Noch keine Kategorien geladen."); if(lists.customOrder(area)) rows.addView(picker("Reihenfolge des Anbieters wiederherstellen",()->{lists.resetOrder(area);changed();}));
    }
    private void channels(){
        // An empty group means the favorites list; null means none was chosen yet. None chosen, or a
        // group no longer present, falls back to favorites, unless there are no favorites and
        // groups exist; then the first group is used.
        List<String> groups=lists.ordered("live",groupsOf("live")); boolean valid=group!=null&&(group.isEmpty()||groups.contains(group)); if(!valid)group=host.favorites().isEmpty()&&!groups.isEmpty()?groups.get(0):"";
        // Labels are shifted by one: index 0 is favorites, and dialog index i picks
        // groups.get(i-1).
        rows.addView(picker("Liste: "+(group.isEmpty()?"★ Favoriten":lists.groupName("live",group))+" ⌄",()->{String[]labels=new String[groups.size()+1];labels[0]="★ Favoriten";for(int i=0;i<groups.size();i++)labels[i+1]=lists.groupName("live",groups.get(i));choose("Liste",labels,i->{group=i==0?"":groups.get(i-1);render(false);});}));
        // Only live entries are listed, filtered by favorite id when the favorites list is chosen
        // and by exact group name otherwise.
        List<Entry> entries=new ArrayList<>(); for(Entry e:host.all()) if(e.kind.equals("live")&&(group.isEmpty()?host.favorites().contains(e.id):e.group.equals(group))) entries.add(e);
        // The count covers per-channel hiding only; a hidden group does not count its channels as
        // hidden here.
        long hidden=entries.stream().filter(lists::channelHidden).count(); note((entries.size()-hidden)+" von "+entries.size()+" sichtbar · OK: ein-/ausblenden · OK halten: Favorit, umbenennen");
        for(Entry e:entries){boolean h=lists.channelHidden(e),fav=host.favorites().contains(e.id); rows.addView(row((fav?"★ ":"")+lists.name(e),h?"Ausgeblendet":"Sichtbar",h,()->{lists.setHidden(e,!h);changed();},()->choose(lists.name(e),new String[]{fav?"Aus Favoriten entfernen":"Zu Favoriten hinzufügen","Umbenennen …"},p->{if(p==0){host.toggleFavorite(e);changed();}else rename(lists.name(e),v->{lists.rename(e,v);changed();});}))); }
        if(entries.isEmpty()) note(group.isEmpty()?"Noch keine Favoriten. OK halten auf einem Sender: «Zu Favoriten hinzufügen».":"Keine Sender in dieser Kategorie.");
    }
    private void home(){
        // Passing null for hold means no long-press handler is attached.
        rows.addView(row("Sendernamen unter den Kacheln",lists.showNames()?"Ein":"Aus",false,()->{lists.setShowNames(!lists.showNames());changed();},null));
        // Each press cycles the tile size 0→1→2→0.
        rows.addView(row("Kachelgrösse",Lists.SIZES[lists.tileSize()],false,()->{lists.setTileSize((lists.tileSize()+1)%3);changed();},null)); note("Reihen von «Jetzt» · OK: ein-/ausblenden · OK halten: verschieben");
        for(String s:lists.homeOrder()){boolean h=lists.sectionHidden(s); rows.addView(row(Lists.sectionLabel(s),h?"Ausgeblendet":"Sichtbar",h,()->{lists.setSectionHidden(s,!h);changed();},()->choose(Lists.sectionLabel(s),new String[]{"Nach oben","Nach unten"},p->{lists.moveSection(s,p==0?-1:1);changed();})));}
        rows.addView(picker("Standard-Aufbau wiederherstellen",()->{lists.resetHome();changed();}));
    }
    /**
     * The mark is hollow and the title dimmed to 55% when hidden; the long-click handler returns
     * true to consume the event, so a hold does not also run the press action.
     */
    private View row(String title,String value,boolean hidden,Runnable press,Runnable hold){LinearLayout l=TvStyle.row(activity);l.setGravity(Gravity.CENTER_VERTICAL);TvStyle.pad(activity,l,18,10);TextView mark=TvStyle.text(activity,hidden?"○":"●",18);mark.setTextColor(hidden?TvStyle.SECONDARY:TvStyle.WHITE);l.addView(mark,new LinearLayout.LayoutParams(d(30),WRAP_CONTENT));TextView t=TvStyle.title(activity,title,17);t.setMaxLines(1);t.setEllipsize(TextUtils.TruncateAt.END);t.setAlpha(hidden?.55f:1);l.addView(t,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));TextView s=TvStyle.text(activity,value,14);s.setTextColor(TvStyle.SECONDARY);l.addView(s);TvStyle.cardFocus(l,null);l.setContentDescription(title+", "+value);l.setOnClickListener(x->press.run());if(hold!=null)l.setOnLongClickListener(x->{hold.run();return true;});l.setLayoutParams(rowParams());return l;}
    private View picker(String text,Runnable press){Button b=TvStyle.button(activity,text,press);b.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(WRAP_CONTENT,d(42));p.bottomMargin=d(10);b.setLayoutParams(p);return b;}
    private LinearLayout.LayoutParams rowParams(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);p.bottomMargin=d(8);return p;}
    /**
     * Notes are not focusable, so D-pad navigation passes over them.
     */
    private void note(String text){TextView n=TvStyle.text(activity,text,14);n.setTextColor(TvStyle.SECONDARY);n.setPadding(0,d(4),0,d(10));n.setFocusable(false);rows.addView(n);}
    /**
     * The dialog reports the tapped item's index; Cancel calls nothing.
     */
    private interface Pick{void index(int value);} private void choose(String title,String[]items,Pick pick){new AlertDialog.Builder(activity).setTitle(title).setItems(items,(a,b)->pick.index(b)).setNegativeButton("Abbrechen",null).show();}
    /**
     * The raw text is handed on; Lists trims it and drops an empty value, which brings back the
     * original name as the message says.
     */
    private interface Named{void name(String value);}private void rename(String old,Named named){EditText input=new EditText(activity);input.setText(old);input.setSingleLine(true);input.setSelectAllOnFocus(true);new AlertDialog.Builder(activity).setTitle("Umbenennen").setMessage("Leer lassen, um den Originalnamen wiederherzustellen.").setView(input).setPositiveButton("Sichern",(a,b)->named.name(input.getText().toString())).setNegativeButton("Abbrechen",null).show();}
}
