/*
 * Checks that the skin files match what the client code asks of them. The atlas is read as data
 * only, into a map from region name to region. The first test checks that each cast drawable has
 * the kind it is cast to. The second checks that every name formed at run time from a number
 * exists. The third checks that both DejaVu fonts have a glyph for each Vietnamese letter and that
 * the fonts used for coloured text are markup-enabled in ui.json.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.tellelor.game.Headless;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * skin/ui.atlas and skin/ui.json against what the code asks of them: the drawables it casts, the
 * names it builds at run time, and fonts that draw every Vietnamese letter.
 */
class SkinFilesTest {

    /**
     * The regions are read into a name map, so a later region with a duplicate name replaces the
     * earlier one.
     */
    private static Map<String, TextureAtlas.TextureAtlasData.Region> regions() {
        Headless.start();
        Map<String, TextureAtlas.TextureAtlasData.Region> regions = new HashMap<>();
        TextureAtlas.TextureAtlasData data = new TextureAtlas.TextureAtlasData(Gdx.files.internal("skin/ui.atlas"), Gdx.files.internal("skin"), false);
        for (TextureAtlas.TextureAtlasData.Region region : data.getRegions()) {
            regions.put(region.name, region);
        }
        return regions;
    }

    @Test
    void castDrawablesHaveTheirKind() {
        Map<String, TextureAtlas.TextureAtlasData.Region> regions = regions();
        // Cast to NinePatchDrawable (VHSkin, ChatBox, Lobby, RectCountdown, BetDialog, the "popup" window).
        for (String name : new String[]{"white", "textfield", "rect", "box", "rect_border", "btn_purple", "btn_buy_lucky_wheel", "window"}) {
            // A "split" value is what marks a region as a nine-patch.
            assertNotNull(regions.get(name).findValue("split"), name);
        }
        // Cast to TextureRegionDrawable: Skin gives one only for a plain, unrotated, unstripped region.
        for (String name : new String[]{"error", "circle26", "circle64", "circle104line"}) {
            TextureAtlas.TextureAtlasData.Region region = regions.get(name);
            // No split, no rotation, and width and height equal to the original size together mean
            // the region is plain, unrotated and not stripped of whitespace.
            assertNull(region.findValue("split"), name);
            assertFalse(region.rotate, name);
            assertEquals(region.width, region.originalWidth, name);
            assertEquals(region.height, region.originalHeight, name);
        }
    }

    @Test
    void namesBuiltAtRunTimeExist() {
        Map<String, TextureAtlas.TextureAtlasData.Region> regions = regions();
        StringBuilder missing = new StringBuilder();
        // The ranges are inclusive: lv_1 to lv_30, and emoticon000 to emoticon029, padded to three
        // digits by %03d.
        missing.append(absent(regions, "lv_%d", 1, 30)).append(absent(regions, "emoticon%03d", 0, 29));
        // 0 to 52 inclusive is 53 names, pc_card@00 to pc_card@52.
        missing.append(absent(regions, "pc_card@%02d", 0, 52));
        // SlotPanel5x3 games have 7 symbols, the holy sword panel 6.
        for (String code : new String[]{"aladdin", "thunder_transmission", "lan_wai_fong", "exploring_egypt"}) {
            missing.append(absent(regions, "pc_" + code + "@%02d", 0, 6));
        }
        missing.append(absent(regions, "pc_holy_sword@%02d", 0, 5));
        // All gaps are gathered into one string before the assertion, so a single failure lists
        // every missing name.
        assertEquals("", missing.toString());
    }

    /**
     * Formats each number from first to last, both ends included, and returns the names not in the
     * map, each followed by a space; it returns an empty string when none is missing.
     */
    private static String absent(Map<String, TextureAtlas.TextureAtlasData.Region> regions, String format, int first, int last) {
        StringBuilder missing = new StringBuilder();
        for (int i = first; i <= last; i++) {
            if (!regions.containsKey(String.format(format, i))) {
                missing.append(String.format(format, i)).append(' ');
            }
        }
        return missing.toString();
    }

    @Test
    void fontsDrawVietnameseAndTheMarkupFontsParseColours() {
        Headless.start();
        String letters = "ĂăÂâĐđÊêÔôƠơƯư";
        // U+1EA0 to U+1EF9 is the Unicode block of Vietnamese letters with tone marks: 0x1EF9 −
        // 0x1EA0 + 1 = 90 characters, added to the 14 letters above.
        for (char c = '\u1ea0'; c <= '\u1ef9'; c++) {
            letters += c;
        }
        for (String file : new String[]{"skin/dejavu-sans.fnt", "skin/dejavu-sans-bold.fnt"}) {
            // getGlyph gives null for a character the font lacks, which fails the check below with
            // the file and the letter.
            BitmapFont.BitmapFontData data = new BitmapFont.BitmapFontData(Gdx.files.internal(file), false);
            for (char c : letters.toCharArray()) {
                assertNotNull(data.getGlyph(c), file + " lacks " + c);
            }
        }
        // ChatBox, TransferStarPanel, BuyInDialog and the dialogs' messages colour text with [#rrggbbaa]...[].
        JsonValue fonts = new JsonReader().parse(Gdx.files.internal("skin/ui.json")).get("com.badlogic.gdx.graphics.g2d.BitmapFont");
        for (String name : new String[]{"default", "m-small", "m-medium", "m-b-small", "m-b-medium"}) {
            assertTrue(fonts.get(name).getBoolean("markupEnabled"), name);
        }
    }
}
