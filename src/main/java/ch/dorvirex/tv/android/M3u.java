package ch.dorvirex.tv.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses an M3U playlist into entries. */
public final class M3u {
    /**
     * Matches key="value" attribute pairs; values cannot hold a double quote.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    /**
     * Reads the playlist line by line: an #EXTINF line collects metadata, and the next URL line
     * turns it into an Entry. After each URL line the metadata is reset to its defaults.
     */
    public static List<Entry> parse(Reader reader, String baseUrl) throws IOException {
        BufferedReader input = new BufferedReader(reader);
        List<Entry> entries = new ArrayList<>();
        String title = "", logo = "", group = "Ohne Gruppe";
        int sourceNumber = 0;
        // True between an #EXTINF line and its URL line; only then is #EXTGRP honoured.
        boolean pending = false;
        String line;
        // Upper bounds against oversized playlists.
        int lines = 0;
        while((line=input.readLine())!=null){
            // Checking on each line lets the caller cancel a long parse by interrupting the
            // thread.
            if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            // Parsing stops with an error after 1,000,000 lines or on any line longer than 65,536
            // characters.
            if(++lines>1_000_000 || line.length()>65_536) throw new IOException("Playlist zu gross.");
            // Byte-order marks are removed wherever they occur before the line is trimmed.
            line = line.replace("\uFEFF", "").trim();
            if(line.startsWith("#EXTINF:")){
                // For #EXTINF:-1 group-title="A, B",News the comma inside quotes is skipped, so
                // the title is "News".
                int comma = separator(line);
                title=comma>=0?line.substring(comma + 1).trim():"";
                Matcher attrs=ATTRIBUTE.matcher(comma>=0?line.substring(0,comma):line);
                // Reset before reading attributes so values from an earlier #EXTINF with no URL
                // line are not carried over.
                logo="";group="Ohne Gruppe";sourceNumber=0;
                while(attrs.find()){
                    if(attrs.group(1).equalsIgnoreCase("tvg-logo")&&!attrs.group(2).isEmpty()) try{
                        // The logo path is resolved against the playlist URL; one that cannot be
                        // resolved leaves the logo empty.
                        logo=URI.create(baseUrl).resolve(attrs.group(2)).toString();
                    }catch(Exception ignored){logo="";}
                    if(attrs.group(1).equalsIgnoreCase("group-title")) group=attrs.group(2);
                    if(attrs.group(1).equalsIgnoreCase("tvg-chno")) try{sourceNumber=Math.max(0,Integer.parseInt(attrs.group(2).trim()));}catch(NumberFormatException ignored){sourceNumber=0;}
                    // tvg-name only fills in when the text after the comma gave no title.
                    if(title.isEmpty() && attrs.group(1).equalsIgnoreCase("tvg-name")) title=attrs.group(2);
                }
                pending=true;continue;
            }
            if(line.startsWith("#EXTGRP:")&&pending){group=line.substring(8).trim();continue;}
            if(line.isEmpty()||line.startsWith("#"))continue;
            pending=false;
            String stream;
            try{stream=URI.create(baseUrl).resolve(line).toString();}catch(Exception ignored){continue;}
            // Non-web streams are skipped and their metadata is cleared.
            if(!Source.isWeb(stream)){title="";logo="";group="Ohne Gruppe";sourceNumber=0;continue;}
            String path=URI.create(stream).getPath().toLowerCase(Locale.ROOT);
            // A path containing "/series/" or a title like "Show S01E02" makes an episode;
            // "/movie/" or a video file extension makes a movie; anything else is live.
            String kind=path.contains("/series/")||title.matches("(?i).*S\\d{1,2}E\\d{1,3}.*")?"episode":
                    (path.contains("/movie/")||path.matches(".*\\.(mp4|mkv|avi|mov|m4v|webm)$")?"movie":"live");
            // The id is a hash of the resolved stream URL; an untitled entry becomes "Eintrag N",
            // where N is its 1-based position.
            entries.add(new Entry(Source.hash(stream), title.isEmpty()?"Eintrag "+(entries.size()+1):title,
                    group.trim().isEmpty()?"Ohne Gruppe":group, stream, kind, logo, "").withSourceNumber(sourceNumber));
            title="";logo="";group="Ohne Gruppe";sourceNumber=0;
        }
        return entries;
    }
    /**
     * Returns the index of the first comma outside double quotes, or -1 if there is none.
     */
    static int separator(String line){
        boolean quoted=false;
        for(int i=0;i<line.length();i++){
            if(line.charAt(i)=='"')quoted=!quoted;
            if(line.charAt(i)==','&&!quoted)return i;
        }
        return -1;
    }
}
