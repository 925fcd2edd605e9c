// M3uParser rules: #EXTINF name/attributes, EXTVLCOPT headers, #EXTGRP, fallbacks, stray lines and duplicates.
package com.cyvidex.iptv

import com.cyvidex.iptv.data.M3uParser
import com.cyvidex.iptv.model.Channel
import org.junit.Assert.assertEquals
import org.junit.Test

class M3uParserTest {
    /**
     * The lines are joined with CRLF and the first one starts with a BOM, so the parser must strip
     * both.
     */
    @Test fun attributesHeadersAndOddLines() {
        val text = listOf(
            "\uFEFF#EXTINF:-1 tvg-id=\"a,b\" tvg-logo=\"http://l/1.png\" group-title=\"News\",CCTV 1, HD",
            "#EXTVLCOPT:http-user-agent=UA/1",
            "#EXTVLCOPT:http-referrer = http://r/",
            "#EXTVLCOPT:novalue",
            "http://s/1",
            "http://s/stray",
            "",
            "#extinf:-1",
            "  http://s/4  ",
            "#EXTGRP:Sports",
            "#EXTINF:-1 tvg-name=\"Named\" Group-Title=Bare,",
            "#EXTVLCOPT:=empty",
            "# comment",
            "http://s/2",
            "#EXTINF:-1,Third",
            "http://s/3",
            "#EXTINF:-1 group-title=\"Other\",CCTV 1, HD",
            "http://s/1",
        ).joinToString("\r\n")
        // The expected list encodes these rules. The first comma ends the attributes, and quoted
        // values may hold commas. A URL with no #EXTINF before it is dropped, and so is a repeated
        // URL. Lowercase #extinf is accepted and the URL is trimmed. A missing name or group takes
        // the default text. tvg-name stands in for an empty name, and a Group-Title key in any
        // case, quoted or not, wins over #EXTGRP. #EXTGRP applies to the later entry that has no
        // group. EXTVLCOPT lines without a key or "=" are ignored, and spaces around "=" are
        // trimmed.
        assertEquals(listOf(
            Channel("CCTV 1, HD", "http://s/1", "News", "http://l/1.png", "a,b",
                mapOf("http-user-agent" to "UA/1", "http-referrer" to "http://r/")),
            Channel("未命名频道", "http://s/4", "未分组", null, null),
            Channel("Named", "http://s/2", "Bare", null, null),
            Channel("Third", "http://s/3", "Sports", null, null),
        ), M3uParser.parse(text))
    }
}
