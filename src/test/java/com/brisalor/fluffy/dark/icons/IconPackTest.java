/*
 * Robolectric tests that check the icon pack's resources against one another: the R index, the
 * appfilter component map, the drawable catalogue, the launchers' theme descriptors, the
 * dashboard's configuration values and the manifest's application entry. ICONS, built once from
 * R.drawable's field names, is the shared reference every name found in xml or strings must belong
 * to. setUp runs before each test to supply the context and resources, and elements() flattens an
 * xml resource into per-element maps for the catalogue and descriptor tests.
 */
package com.brisalor.fluffy.dark.icons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class IconPackTest {
  private static final String PACKAGE = "com.brisalor.fluffy.dark.icons";
  /**
   * Built at class load, so each lookup is an exact match against a drawable field name.
   */
  private static final Set<String> ICONS = icons();

  private Context context;
  private Resources res;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    res = context.getResources();
  }

  @Test
  public void everyFieldOfTheIndexResolvesToItsResource() throws Exception {
    int fields = 0;
    // For each nested class of R, its simple name must equal the resource type name, and each
    // field name must equal the entry name with dots turned into underscores, so an entry "a.b" is
    // expected as field a_b.
    for (Class<?> type : R.class.getDeclaredClasses()) {
      for (Field field : type.getFields()) {
        int id = field.getInt(null);
        assertEquals(field.getName(), type.getSimpleName(), res.getResourceTypeName(id));
        assertEquals(field.getName(), res.getResourceEntryName(id).replace('.', '_'));
        fields++;
      }
    }
    // Counts fields across every nested class, so adding or removing any resource changes the
    // expected total.
    assertEquals(2029, fields);
  }

  @Test
  public void aLauncherFindsTheIconOfAListedAppAndNoneForOthers() throws Exception {
    // Reads the pack through the package manager by package name, the way a launcher would, rather
    // than through the test's own resources.
    Resources pack = context.getPackageManager().getResourcesForApplication(PACKAGE);
    Map<String, String> filter = new HashMap<>();
    XmlResourceParser parser = pack.getXml(pack.getIdentifier("appfilter", "xml", PACKAGE));
    // Each item maps its component to its drawable name; for a repeated component HashMap.put
    // keeps only the last one.
    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
      if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
        filter.put(parser.getAttributeValue(null, "component"), parser.getAttributeValue(null, "drawable"));
      }
    }
    String component = "ComponentInfo{org.telegram.messenger/org.telegram.ui.LaunchActivity}";
    // getIdentifier turns the mapped drawable name into an id.
    int icon = pack.getIdentifier(filter.get(component), "drawable", PACKAGE);

    assertEquals(R.drawable.telegram, icon);
    assertNotNull(pack.getDrawable(icon, null));
    // A component with no item returns null from the map.
    assertNull(filter.get("ComponentInfo{org.example.app/org.example.app.Main}"));
    // Every drawable named in appfilter must be a real drawable.
    assertTrue(ICONS.containsAll(filter.values()));
  }

  @Test
  public void theCatalogueListsEveryIconOnce() throws Exception {
    List<String> catalogue = new ArrayList<>();
    for (Map<String, String> item : elements("drawable")) {
      // Only elements with a drawable attribute are icons; other elements are skipped.
      if (item.containsKey("drawable")) {
        catalogue.add(item.get("drawable"));
      }
    }
    // The size check catches duplicates, which the TreeSet would otherwise collapse; the set
    // comparison catches missing or extra names.
    assertEquals(ICONS.size(), catalogue.size());
    assertEquals(ICONS, new TreeSet<>(catalogue));
  }

  @Test
  public void theLaunchersThemeDescriptorsPreviewIconsOfThePack() throws Exception {
    Map<String, String> roots = Map.of("themecfg", "theme", "themeinfo", "themeInfo", "theme_resources", "Theme");
    int previews = 0;
    for (Map.Entry<String, String> descriptor : roots.entrySet()) {
      List<Map<String, String>> elements = elements(descriptor.getKey());
      // The first element collected is the document's first start tag, so it must be the expected
      // root.
      assertEquals(descriptor.getValue(), elements.get(0).get("tag"));
      for (Map<String, String> element : elements) {
        // A tag of "img" plus one digit, such as img1, holds the icon name as its text; any other
        // tag may hold it in an image attribute, and null means no preview.
        String image = element.get("tag").matches("img\\d") ? element.get("text") : element.get("image");
        if (image != null) {
          assertTrue(image, ICONS.contains(image));
          previews++;
        }
      }
    }
    // Total previews across all three descriptors.
    assertEquals(4, previews);
  }

  @Test
  public void theDashboardsConfigurationNamesIconsOfThePack() {
    int[] images = {R.string.home_image, R.string.about_profile_image, R.string.navigation_view_header,
        R.string.theme_preview1, R.string.theme_preview2};
    for (int image : images) {
      assertTrue(res.getString(image), ICONS.contains(res.getString(image)));
    }
    assertTrue(res.getStringArray(R.array.dashboard_launchers).length > 0);
    assertTrue(res.getStringArray(R.array.changelog).length > 0);
    // Passes when icon requests are disabled, or when the request email is non-empty.
    assertTrue("icon requests need an address",
        !res.getBoolean(R.bool.enable_icon_request) || !res.getString(R.string.regular_request_email).isEmpty());
    assertEquals(0, res.getStringArray(R.array.about_social_links).length);
    String[] replacer = res.getStringArray(R.array.icon_name_replacer);
    assertTrue(replacer.length > 0);
    for (String pair : replacer) {
      // Limit -1 keeps trailing empty parts, so "a," splits into two parts and passes, mapping a
      // to an empty name.
      String[] fromTo = pair.split(",", -1);
      assertEquals(pair, 2, fromTo.length);
      assertFalse(pair, fromTo[0].isEmpty());
    }
  }

  @Test
  public void theAppIsLabelledIconedAndThemedFromTheIndex() throws Exception {
    ApplicationInfo app = context.getPackageManager().getApplicationInfo(PACKAGE, 0);
    // The manifest must reference exactly these resources.
    assertEquals(R.string.app_name, app.labelRes);
    assertEquals(R.mipmap.ic_launcher, app.icon);
    assertEquals(R.style.CandyBar_Theme_App_DayNight, app.theme);
    assertEquals("1.0", context.getPackageManager().getPackageInfo(PACKAGE, 0).versionName);
    for (int font : new int[] {R.font.bold, R.font.medium, R.font.regular}) {
      assertNotNull(res.getFont(font));
    }
  }

  /** The names of R.drawable's icons. */
  private static Set<String> icons() {
    Set<String> names = new TreeSet<>();
    // getFields returns only public fields, which is what R.drawable's entries are.
    for (Field field : R.drawable.class.getFields()) {
      names.add(field.getName());
    }
    return names;
  }

  /** Each element of the pack's xml resource NAME: its attributes, "tag" its name and "text" its text. */
  private List<Map<String, String>> elements(String name) throws Exception {
    // Looks the xml resource up by name in the test's own resources.
    XmlResourceParser parser = res.getXml(res.getIdentifier(name, "xml", PACKAGE));
    List<Map<String, String>> elements = new ArrayList<>();
    // Each start tag becomes a map whose "tag" key holds the element name, followed by its
    // attributes.
    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
      if (event == XmlPullParser.START_TAG) {
        Map<String, String> element = new HashMap<>();
        element.put("tag", parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
          element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        elements.add(element);
      } else if (event == XmlPullParser.TEXT && !parser.getText().isBlank()) {
        elements.get(elements.size() - 1).put("text", parser.getText().trim());
      }
    }
    return elements;
  }
}
