/*
 * Tests IndustryVersionService end to end: each test seeds t_bas_industry_version and
 * t_bas_versioncaption through plain JDBC, calls the service, and compares the answers reduced to
 * sorted strings, so the order in which rows come back does not matter. Several tests change rows
 * after a first call to show that answers stay cached until clearCache, that empty answers are
 * never kept, and that another account reads fresh data. The helpers use the same meta.db system
 * properties and defaults as the DB stub, so both reach the same database.
 */
package kd.bos.dbversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import kd.bos.context.RequestContext;

/**
 * Runs the public methods against the meta PostgreSQL database; each test starts from empty
 * tables and under an account of its own, so no cached answer crosses tests.
 */
public class IndustryVersionServiceTest {
    /**
     * Gives the running test method's name, which setUp makes the account id.
     */
    @Rule
    public TestName testName = new TestName();

    @Before
    public void setUp() throws SQLException {
        // The delete is needed because the rows persist in the database between tests.
        exec("delete from t_bas_versioncaption");
        exec("delete from t_bas_industry_version");
        RequestContext.getOrCreate().setAccountId(testName.getMethodName());
    }

    /**
     * Opens a fresh connection for each statement; JDBC connections start in auto-commit mode, so
     * each change is visible to the service's own connection as soon as this returns.
     */
    private static void exec(String sql, Object... params) throws SQLException {
        try (Connection conn = DriverManager.getConnection(
                System.getProperty("meta.db.url", "jdbc:postgresql://localhost:5432/meta"),
                System.getProperty("meta.db.user", "meta"), System.getProperty("meta.db.password", "meta"));
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC placeholders count from 1, hence i + 1.
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Derives the other columns from the arguments: the product name is the number plus " name"
     * and the full version is the version plus ".1", so version(2, "hr", "b", "2.0") stores full
     * version "2.0.1", as the isv test checks.
     */
    private static void version(long fid, String productNumber, String isv, String version) throws SQLException {
        exec("insert into t_bas_industry_version (fid, fproductnumber, fproductname, fversion, ffullversion, fisv, "
                + "fupgradetime) values (?, ?, ?, ?, ?, ?, now())", fid, productNumber, productNumber + " name",
                version, version + ".1", isv);
    }

    /**
     * The fid is the fid of the version row the caption belongs to; productName is the caption's
     * own product name, not the version's product number.
     */
    private static void caption(long fid, String productName, String caption) throws SQLException {
        exec("insert into t_bas_versioncaption (fid, fproductname, fcaption) values (?, ?, ?)", fid, productName, caption);
    }

    /**
     * Reduces each info to "productNumber version", for example "hr 1.0", sorted, so the
     * assertions do not depend on query order.
     */
    private static List<String> numbers(List<IndustryVersionInfo> infos) {
        List<String> numbers = new ArrayList<>();
        for (IndustryVersionInfo info : infos) {
            numbers.add(info.getProductNumber() + " " + info.getVersion());
        }
        Collections.sort(numbers);
        return numbers;
    }

    /**
     * Flattens every caption into "versionId productName caption", sorted; an info with no
     * captions adds nothing to the list.
     */
    private static List<String> captions(List<IndustryVersionInfo> infos) {
        List<String> captions = new ArrayList<>();
        for (IndustryVersionInfo info : infos) {
            for (VersionCaptionInfo caption : info.getVerCaption()) {
                captions.add(info.getId() + " " + caption.getProductName() + " " + caption.getCaption());
            }
        }
        Collections.sort(captions);
        return captions;
    }

    /**
     * Expects every row of the product across isvs, here the rows for isvs a and b, and none of
     * another product.
     */
    @Test
    public void getVersionListsEveryRowOfAProduct() throws SQLException {
        version(1, "hr", "a", "1.0");
        version(2, "hr", "b", "2.0");
        version(3, "fi", "a", "3.0");
        assertEquals(Arrays.asList("hr 1.0", "hr 2.0"), numbers(IndustryVersionService.getVersion("hr")));
    }

    @Test
    public void getVersionByIsvGivesTheOneRow() throws SQLException {
        version(1, "hr", "a", "1.0");
        version(2, "hr", "b", "2.0");
        IndustryVersionInfo info = IndustryVersionService.getVersion("hr", "b");
        assertEquals("2.0", info.getVersion());
        assertEquals("2.0.1", info.getFullVersion());
        // An isv with no row for the product must give null, not an empty bean.
        assertNull(IndustryVersionService.getVersion("hr", "c"));
    }

    /**
     * Expects the cosmic_bos row first, then only the constellation_ row whose version is highest
     * when compared part by part as numbers. Here 2.10.0 beats 2.1.3 because 10 > 1 in the second
     * part, though 2.1.3 is larger as plain text. Galaxy rows are left out.
     */
    @Test
    public void getVersionInfosKeepsBaseRowAndNumericallyHighestConstellation() throws SQLException {
        version(1, "cosmic_bos", "a", "5.0");
        version(3, "constellation_a", "a", "2.1.3");
        version(4, "constellation_b", "a", "2.10.0");
        version(5, "galaxy_a", "a", "9.0");
        List<IndustryVersionInfo> infos = IndustryVersionService.getVersionInfos();
        assertEquals(2, infos.size());
        assertEquals("cosmic_bos", infos.get(0).getProductNumber());
        assertEquals("constellation_b", infos.get(1).getProductNumber());
        // With a non-numeric part in one constellation version, the test expects an empty list
        // once the cache is cleared.
        exec("update t_bas_industry_version set fversion = '2.1a' where fid = 3");
        IndustryVersionService.clearCache("constellation_a", "a");
        assertTrue(IndustryVersionService.getVersionInfos().isEmpty());
        // No clearCache is called before this check, so the earlier empty answer must not have
        // been cached.
        exec("update t_bas_industry_version set fversion = '2.1.3' where fid = 3");
        assertEquals(2, IndustryVersionService.getVersionInfos().size());
    }

    /**
     * Galaxy counterpart of the previous test: 1.10 beats 1.9 numerically, and constellation rows
     * are left out while cosmic_bos stays.
     */
    @Test
    public void getGalaxyVersionInfosTakesHighestGalaxy() throws SQLException {
        version(1, "cosmic_bos", "a", "5.0");
        version(2, "galaxy_a", "a", "1.9");
        version(3, "galaxy_b", "a", "1.10");
        version(4, "constellation_a", "a", "9.0");
        assertEquals(Arrays.asList("cosmic_bos 5.0", "galaxy_b 1.10"), numbers(IndustryVersionService.getGalaxyVersionInfos()));
    }

    /**
     * Caption rows are grouped under their version row by fid, and the literal text "null" and a
     * single space are kept as captions in this getter.
     */
    @Test
    public void getCaptionInfosGroupsByFidAndKeepsBlankCaptions() throws SQLException {
        version(1, "hr", "a", "1.0");
        version(2, "fi", "a", "2.0");
        caption(1, "erp", "HR");
        caption(1, "crm", "null");
        caption(2, "erp", " ");
        List<IndustryVersionInfo> infos = IndustryVersionService.getCaptionInfos();
        assertEquals(2, infos.size());
        // The last entry ends in two spaces: the separator, then the blank caption itself.
        assertEquals(Arrays.asList("1 crm null", "1 erp HR", "2 erp  "), captions(infos));
    }

    /**
     * Only captions whose product name equals erp are returned, with "null" and blank captions
     * dropped. Row 3 has only such captions, so it is left out entirely, and row 1 keeps HR but
     * loses CRM.
     */
    @Test
    public void getCaptionByNameLeavesOutBlankCaptions() throws SQLException {
        version(1, "hr", "a", "1.0");
        version(2, "fi", "a", "2.0");
        version(3, "mm", "a", "3.0");
        caption(1, "erp", "HR");
        caption(2, "erp", "FI");
        caption(1, "crm", "CRM");
        caption(3, "erp", "null");
        caption(3, "erp", " ");
        assertEquals(Arrays.asList("1 erp HR", "2 erp FI"), captions(IndustryVersionService.getCaption("erp")));
    }

    /**
     * Filters version rows by isv and matches the caption product name as a prefix: erp_cloud
     * matches erp, row 3 fails on isv b, and the crm caption fails the prefix.
     */
    @Test
    public void getCaptionByIsvMatchesAPrefix() throws SQLException {
        version(1, "hr", "a", "1.0");
        version(2, "fi", "a", "2.0");
        version(3, "mm", "b", "3.0");
        caption(1, "erp", "HR");
        caption(2, "erp_cloud", "FI");
        caption(3, "erp", "MM");
        caption(2, "crm", "CRM");
        assertEquals(Arrays.asList("1 erp HR", "2 erp_cloud FI"), captions(IndustryVersionService.getCaption("a", "erp")));
    }

    @Test
    public void getCaptionOfOneProductGivesOneCaption() throws SQLException {
        version(1, "hr", "a", "1.0");
        version(2, "hr", "b", "2.0");
        caption(1, "erp", "HR");
        caption(1, "crm", "CRM");
        caption(2, "erp", "HR b");
        // Expects one info carrying only the caption that matches the product name, and null when
        // the isv has no row.
        IndustryVersionInfo info = IndustryVersionService.getCaption("hr", "a", "erp");
        assertEquals(Collections.singletonList("1 erp HR"), captions(Collections.singletonList(info)));
        assertNull(IndustryVersionService.getCaption("hr", "c", "erp"));
    }

    /**
     * All four caption getters are called first so each holds a cached answer before the row
     * changes.
     */
    @Test
    public void captionsStayCachedUntilClearCache() throws SQLException {
        version(1, "hr", "a", "1.0");
        caption(1, "erp", "old");
        IndustryVersionService.getCaption("erp");
        IndustryVersionService.getCaption("a", "erp");
        IndustryVersionService.getCaption("hr", "a", "erp");
        IndustryVersionService.getCaptionInfos();
        exec("update t_bas_versioncaption set fcaption = 'new'");
        // Still old, because this answer comes from the cache filled before the update.
        assertEquals("old", IndustryVersionService.getCaption("erp").get(0).getVerCaption().get(0).getCaption());
        // A single clearCache call with product, isv and caption name must refresh all four
        // caption getters, as the following asserts check.
        IndustryVersionService.clearCache("hr", "a", "erp");
        assertEquals("new", IndustryVersionService.getCaption("erp").get(0).getVerCaption().get(0).getCaption());
        assertEquals("new", IndustryVersionService.getCaption("a", "erp").get(0).getVerCaption().get(0).getCaption());
        assertEquals("new", IndustryVersionService.getCaption("hr", "a", "erp").getVerCaption().get(0).getCaption());
        assertEquals("new", IndustryVersionService.getCaptionInfos().get(0).getVerCaption().get(0).getCaption());
    }

    /**
     * All four version getters are called first so each caches an answer before the constellation
     * and galaxy rows are updated.
     */
    @Test
    public void versionsStayCachedUntilClearCache() throws SQLException {
        version(1, "cosmic_bos", "a", "5.0");
        version(2, "constellation_a", "a", "1.0");
        version(3, "galaxy_a", "a", "1.0");
        IndustryVersionService.getVersion("constellation_a");
        IndustryVersionService.getVersion("constellation_a", "a");
        IndustryVersionService.getVersionInfos();
        IndustryVersionService.getGalaxyVersionInfos();
        exec("update t_bas_industry_version set fversion = '2.0' where fid in (2, 3)");
        assertEquals("1.0", IndustryVersionService.getVersion("constellation_a", "a").getVersion());
        // The two-argument clearCache must refresh every version getter. get(1) below relies on
        // the cosmic_bos row staying at index 0 in both list getters.
        IndustryVersionService.clearCache("constellation_a", "a");
        assertEquals("2.0", IndustryVersionService.getVersion("constellation_a").get(0).getVersion());
        assertEquals("2.0", IndustryVersionService.getVersion("constellation_a", "a").getVersion());
        assertEquals("2.0", IndustryVersionService.getVersionInfos().get(1).getVersion());
        assertEquals("2.0", IndustryVersionService.getGalaxyVersionInfos().get(1).getVersion());
    }

    /**
     * Expects the base row plus rows starting with x_ but not other prefixes, and the second read
     * sees 1.1 without any clearCache, so this method does not cache.
     */
    @Test
    public void getVersionInfosFromDBReadsThePrefixWithoutCache() throws SQLException {
        version(1, "cosmic_bos", "a", "5.0");
        version(2, "x_a", "a", "1.0");
        version(3, "constellation_a", "a", "3.0");
        assertEquals(Arrays.asList("cosmic_bos 5.0", "x_a 1.0"), numbers(IndustryVersionService.getVersionInfosFromDB("x_")));
        exec("update t_bas_industry_version set fversion = '1.1' where fid = 2");
        assertEquals("1.1", IndustryVersionService.getVersionInfosFromDB("x_").get(1).getVersion());
    }

    /**
     * Unlike getVersionInfos, every matching constellation row is kept, keyed by product number,
     * alongside cosmic_bos; the galaxy row is left out, so the map has 3 entries.
     */
    @Test
    public void getAllVersionInfosFromDBKeysEveryRowByProductNumber() throws SQLException {
        version(1, "cosmic_bos", "a", "5.0");
        version(2, "constellation_a", "a", "1.0");
        version(3, "constellation_b", "a", "2.0");
        version(4, "galaxy_a", "a", "3.0");
        Map<String, IndustryVersionInfo> infos = IndustryVersionService.getAllVersionInfosFromDB("constellation_");
        assertEquals(3, infos.size());
        assertEquals("2.0", infos.get("constellation_b").getVersion());
        assertEquals("5.0", infos.get("cosmic_bos").getVersion());
    }

    /**
     * Product numbers match exactly: hr_x is not picked up for hr, and mm, which has no row, gets
     * no key. An empty list and null both give an empty map.
     */
    @Test
    public void getVersionInfosByProductNumbersMatchesExactly() throws SQLException {
        version(1, "hr", "a", "1.0");
        version(2, "fi", "a", "2.0");
        version(3, "hr_x", "a", "3.0");
        Map<String, IndustryVersionInfo> infos = IndustryVersionService.getVersionInfosByProductNumbers(Arrays.asList("hr", "fi", "mm"));
        assertEquals(2, infos.size());
        assertEquals("1.0", infos.get("hr").getVersion());
        assertEquals("2.0", infos.get("fi").getVersion());
        assertTrue(IndustryVersionService.getVersionInfosByProductNumbers(Collections.emptyList()).isEmpty());
        assertTrue(IndustryVersionService.getVersionInfosByProductNumbers(null).isEmpty());
    }

    /**
     * Worked cases: a blank version against null is 0, a non-blank version beats a blank one, and
     * 1.10 beats 1.9. 2.1 equals 2.1.0, so a missing part acts as zero. The third argument limits
     * how many parts are compared: 2 makes 1.2.9 equal to 1.2.0, 3 does not, and 0 compares every
     * part, as the 2.1 against 2.1.1 case needs.
     */
    @Test
    public void comparePartVerComparesDottedNumbers() {
        assertEquals(0, IndustryVersionService.comparePartVer(" ", null, 0));
        assertEquals(1, IndustryVersionService.comparePartVer("1.0", "", 0));
        assertEquals(-1, IndustryVersionService.comparePartVer(null, "1.0", 0));
        assertEquals(1, IndustryVersionService.comparePartVer("1.10", "1.9", 0));
        assertEquals(-1, IndustryVersionService.comparePartVer("1.9", "1.10", 0));
        assertEquals(0, IndustryVersionService.comparePartVer("2.1", "2.1.0", 0));
        assertEquals(-1, IndustryVersionService.comparePartVer("2.1", "2.1.1", 0));
        assertEquals(0, IndustryVersionService.comparePartVer("1.2.9", "1.2.0", 2));
        assertEquals(1, IndustryVersionService.comparePartVer("1.2.9", "1.2.0", 3));
    }

    @Test
    public void primedCacheTiersAnswerTheGetters() {
        // The tables are empty, so these answers can only come from the two cache tiers: a JSON
        // list put in the local tier for a product, and a JSON object put in the shared tier for a
        // product and isv.
        IndustryVersionService.putToLocalCache("hr", "[{\"productNumber\":\"hr\",\"version\":\"7.0\"}]");
        IndustryVersionService.putToCache("fi", "a", "{\"productNumber\":\"fi\",\"isv\":\"a\",\"version\":\"8.0\"}");
        assertEquals("7.0", IndustryVersionService.getVersion("hr").get(0).getVersion());
        assertEquals("8.0", IndustryVersionService.getVersion("fi", "a").getVersion());
    }

    /**
     * Empty answers must not be cached: after rows are inserted, the same calls find them without
     * clearCache.
     */
    @Test
    public void emptyAnswerIsNotCached() throws SQLException {
        assertTrue(IndustryVersionService.getVersion("hr").isEmpty());
        assertTrue(IndustryVersionService.getCaption("erp").isEmpty());
        version(1, "hr", "a", "1.0");
        caption(1, "erp", "HR");
        assertEquals(1, IndustryVersionService.getVersion("hr").size());
        assertEquals(1, IndustryVersionService.getCaption("erp").size());
    }

    @Test
    public void accountsDoNotShareCachedAnswers() throws SQLException {
        version(1, "hr", "a", "1.0");
        assertEquals("1.0", IndustryVersionService.getVersion("hr", "a").getVersion());
        // The update is made after account one has cached 1.0, so the other account must read 2.0
        // from the database, while switching back still gives the cached 1.0.
        exec("update t_bas_industry_version set fversion = '2.0'");
        RequestContext.getOrCreate().setAccountId("other");
        assertEquals("2.0", IndustryVersionService.getVersion("hr", "a").getVersion());
        RequestContext.getOrCreate().setAccountId(testName.getMethodName());
        assertEquals("1.0", IndustryVersionService.getVersion("hr", "a").getVersion());
    }
}
