/*
 * Stores per-scope list customisations in SharedPreferences: string sets of hidden entry ids,
 * groups and start-page sections; JSON object maps of renamed entries and groups; and JSON arrays
 * of saved orders. Keys take the form "lists:"+scope+":"+name, and group keys join the area and
 * group name with a newline. Each read parses a fresh copy, and each write rewrites the whole
 * value with apply().
 */
package ch.dorvirex.tv.android;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Lists {
    /**
     * SECTION_LABELS, AREA_LABELS and SIZES are read by the same index as their id arrays or the
     * tile size.
     */
    static final String[] SECTIONS={"hero","continue","last","favorites","live","movies","series"};
    static final String[] SECTION_LABELS={"Titelbild","Weiterschauen","Zuletzt gesehen","Favoriten","Live TV","Neue Filme","Neue Serien"};
    static final String[] AREAS={"live","movie","series"}, AREA_LABELS={"Live","Filme","Serien"};
    static final String[] SIZES={"Kompakt","Normal","Gross"};
    private final SharedPreferences prefs; private final String scope;
    Lists(SharedPreferences p,String scope){prefs=p;this.scope=scope;}
    private String key(String s){return "lists:"+scope+":"+s;}
    /**
     * Episodes are filed under the "series" area, and every other kind is its own area.
     */
    static String area(Entry e){return e.kind.equals("episode")?"series":e.kind;}
    /**
     * An unknown section id is returned unchanged as its label.
     */
    static String sectionLabel(String s){int i=Arrays.asList(SECTIONS).indexOf(s); return i<0?s:SECTION_LABELS[i];}
    static String areaLabel(String a){int i=Arrays.asList(AREAS).indexOf(a);return i<0?a:AREA_LABELS[i];}
    /**
     * Returns a copy, since the set returned by SharedPreferences must not be modified.
     */
    private Set<String> set(String n){return new HashSet<>(prefs.getStringSet(key(n),Collections.emptySet()));}
    private void toggle(String n,String v,boolean on){Set<String>s=set(n); if(on)s.add(v);else s.remove(v);prefs.edit().putStringSet(key(n),s).apply();}
    /**
     * hidden() also checks whether the entry's group is hidden, while channelHidden() checks only
     * the entry's own id.
     */
    boolean hidden(Entry e){return set("hidden").contains(e.id)||groupHidden(area(e),e.group);} boolean channelHidden(Entry e){return set("hidden").contains(e.id);} void setHidden(Entry e,boolean h){toggle("hidden",e.id,h);}
    /**
     * A group is keyed as area+"\n"+group, so groups with the same name in different areas stay
     * separate.
     */
    boolean groupHidden(String area,String group){return set("hiddenGroups").contains(area+"\n"+group);} void setGroupHidden(String area,String group,boolean h){toggle("hiddenGroups",area+"\n"+group,h);} 
    /**
     * Both sets are read once, then every entry is checked with the same rule as hidden().
     */
    List<Entry> visible(List<Entry> all){List<Entry>o=new ArrayList<>();Set<String>h=set("hidden");Set<String>g=set("hiddenGroups");for(Entry e:all)if(!h.contains(e.id)&&!g.contains(area(e)+"\n"+e.group))o.add(e);return o;}
    /**
     * Stored text that cannot be parsed is treated as an empty map.
     */
    private JSONObject map(String n){try{return new JSONObject(prefs.getString(key(n),"{}"));}catch(JSONException e){return new JSONObject();}}
    /**
     * A null or blank name removes the override; any other name is stored trimmed.
     */
    private void put(String n,String k,String v){JSONObject m=map(n);try{if(v==null||v.trim().isEmpty())m.remove(k);else m.put(k,v.trim());}catch(JSONException ignored){}prefs.edit().putString(key(n),m.toString()).apply();}
    String name(Entry e){String n=map("names").optString(e.id,"");return n.isEmpty()?e.name:n;} void rename(Entry e,String n){put("names",e.id,n);} String groupName(String area,String g){String n=map("groupNames").optString(area+"\n"+g,"");return n.isEmpty()?g:n;} void renameGroup(String a,String g,String n){put("groupNames",a+"\n"+g,n);}
    /**
     * If parsing fails partway, the items read so far are returned.
     */
    private List<String> list(String n){List<String>o=new ArrayList<>();try{JSONArray a=new JSONArray(prefs.getString(key(n),"[]"));for(int i=0;i<a.length();i++)o.add(a.getString(i));}catch(JSONException ignored){}return o;} private void list(String n,List<String>v){prefs.edit().putString(key(n),new JSONArray(v).toString()).apply();}
    /**
     * Saved items still present come first, then the rest of present in its own order; with saved
     * [B,X,A] and present [A,B,C] the result is [B,A,C], and X is dropped.
     */
    List<String> ordered(String area,Collection<String> present){List<String>saved=list("order:"+area);List<String>o=new ArrayList<>();Set<String>rest=new LinkedHashSet<>(present);for(String s:saved)if(rest.remove(s))o.add(s);o.addAll(rest);return o;}
    /**
     * The whole current order is saved, new items included, and a move past either end does
     * nothing; moving A by -1 in [B,A,C] gives [A,B,C].
     */
    void move(String area,Collection<String> present,String id,int direction){List<String>v=ordered(area,present);int i=v.indexOf(id),j=i+direction;if(i>=0&&j>=0&&j<v.size()){v.add(j,v.remove(i));list("order:"+area,v);}}
    boolean customOrder(String a){return !list("order:"+a).isEmpty();} void resetOrder(String a){prefs.edit().remove(key("order:"+a)).apply();}
    List<String> homeOrder(){return ordered("home",Arrays.asList(SECTIONS));} boolean sectionHidden(String s){return set("hiddenSections").contains(s);} void setSectionHidden(String s,boolean h){toggle("hiddenSections",s,h);} void moveSection(String s,int d){move("home",Arrays.asList(SECTIONS),s,d);}
    /**
     * Clears the saved section order and the hidden sections in a single edit.
     */
    List<String> visibleSections(){List<String>o=new ArrayList<>();for(String s:homeOrder())if(!sectionHidden(s))o.add(s);return o;} void resetHome(){prefs.edit().remove(key("order:home")).remove(key("hiddenSections")).apply();}
    /**
     * The tile settings use fixed keys without the scope prefix.
     */
    boolean showNames(){return prefs.getBoolean("tiles:names",true);} void setShowNames(boolean v){prefs.edit().putBoolean("tiles:names",v).apply();}
    /**
     * The size is clamped to 0..2 on both read and write, with 1 as the default.
     */
    int tileSize(){return Math.max(0,Math.min(2,prefs.getInt("tiles:size",1)));} void setTileSize(int v){prefs.edit().putInt("tiles:size",Math.max(0,Math.min(2,v))).apply();}
    int tileWidth(){return new int[]{150,188,236}[tileSize()];}
}
