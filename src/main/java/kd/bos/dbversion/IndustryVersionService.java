/*
 * Answers version and caption queries for installed products from three tiers in order: a
 * per-account local memory cache, a distributed cache region, and the t_bas_industry_version and
 * t_bas_versioncaption tables on the meta route. Every public getter stores its answer as a JSON
 * string, so both cache tiers hold strings and each hit is deserialized again. A database result
 * is written to both tiers only when it is non-null and non-empty, so an empty answer is fetched
 * from the database again on the next call. The two clearCache methods must be called after
 * versions or captions change, because nothing else in this class removes entries.
 */
package kd.bos.dbversion;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class IndustryVersionService {
    private static Log log = LogFactory.getLog(IndustryVersionService.class);

    /**
     * Serves three roles: the distributed cache region name, the local memory cache name, and the
     * middle part of the per-account root key.
     */
    private static final String INDUSTRY_VERSION_TYPE = "INDUSTRY_VERSION_TYPE_REGION";
    private static final String COSMIC_BOS = "cosmic_bos";
    private static final String CCS_PREFIX = "constellation_";
    private static final String GALAXY_PREFIX = "galaxy_";
    /**
     * Cache key, before genVersionCacheKey, for the list built from the base row plus the highest
     * constellation_ row; clearCache(productNumber, isv) removes it from both tiers.
     */
    private static final String COSMIC_BOS_CCS_PREFIX = "cosmic_bos_constellation_";
    /**
     * Galaxy counterpart of the key above, filled only by getGalaxyVersionInfos.
     */
    private static final String COSMIC_BOS_GALAXY_PREFIX = "cosmic_bos_galaxy_";
    private static final String COSMIC_BOS_VERSION_CAPTION_LIST = "cosmic_bos_version_caption_list";
    /**
     * Caption keys are this prefix, a dot and the lookup arguments, e.g.
     * version_caption_.cosmic_bos_version_caption_list for the full caption list.
     */
    private static final String VERSION_CAPTION_PREFIX = "version_caption_";
    /**
     * Shared by all threads and accounts; accounts are kept apart by the root key passed as the
     * first argument of every get, put and remove.
     */
    private static DistributeSessionlessCache cache;

    static {
        // Runs once at class load, so the distributed cache handle exists before any static method
        // reads it.
        DistributeCacheHAPolicy cacheHAPolicy = new DistributeCacheHAPolicy();
        cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(INDUSTRY_VERSION_TYPE, cacheHAPolicy);
    }

    /**
     * 获取指定的产品的版本
     */
    public static List<IndustryVersionInfo> getVersion(String productNumber) {
        // A local hit is returned only if it parses to a non-empty list; otherwise the lookup
        // falls through to the distributed tier.
        String verStr = getFromLocalCache(productNumber);
        List<IndustryVersionInfo> versionList = new ArrayList<>(10);
        if (StringUtils.isNotBlank(verStr)) {
            versionList = SerializationUtils.fromJsonStringToList(verStr, IndustryVersionInfo.class);
            if (versionList != null && !versionList.isEmpty()) {
                return versionList;
            }
        }
        // Unlike the local tier, any non-blank distributed value is returned as parsed, even an
        // empty or null list, and it is copied into the local tier only when non-empty.
        verStr = getFromCache(productNumber);
        if (StringUtils.isNotBlank(verStr)) {
            versionList = SerializationUtils.fromJsonStringToList(verStr, IndustryVersionInfo.class);
            if (versionList != null && !versionList.isEmpty()) {
                putToLocalCache(productNumber, verStr);
            }
            return versionList;
        }

        // getVersionFromDB returns null on a query error, so this method can return null; a null
        // or empty result is not cached.
        versionList = getVersionFromDB(productNumber);
        if (versionList != null && !versionList.isEmpty()) {
            String json = SerializationUtils.toJsonString(versionList);
            putToLocalCache( productNumber, json);
            putToCache(productNumber, json);
        }
        return versionList;
    }

    /**
     * Same three-tier lookup keyed by product number and isv together, e.g. cosmic_bos and abc
     * give cosmic_bos.abc.cache_key; any non-blank cached string is deserialized without a further
     * check, and a missing database row yields null without caching.
     */
    public static IndustryVersionInfo getVersion(String productNumber, String isv) {
        String verStr = getFromLocalCache(productNumber, isv);
        if (StringUtils.isNotBlank(verStr)) {
            return SerializationUtils.fromJsonString(verStr, IndustryVersionInfo.class);
        }
        verStr = getFromCache(productNumber, isv);
        if (StringUtils.isNotBlank(verStr)) {
            putToLocalCache(productNumber, isv, verStr);
            return SerializationUtils.fromJsonString(verStr, IndustryVersionInfo.class);
        }

        IndustryVersionInfo verInfo = getVersionFromDB(productNumber, isv);
        if (verInfo != null) {
            String json = SerializationUtils.toJsonString(verInfo);
            putToLocalCache(productNumber, isv, json);
            putToCache(productNumber, isv, json);
        }
        return verInfo;
    }

    /**
     * 获取发布版本信息：
     * 1. 基础版（cosmic_bos）
     * 2. 星座（constellation_**）中版本最高者
     */
    public static List<IndustryVersionInfo> getVersionInfos() {
        String verStr = getFromLocalCache(COSMIC_BOS_CCS_PREFIX);
        List<IndustryVersionInfo> versionList = new ArrayList<>(10);
        if (StringUtils.isNotBlank(verStr)) {
            versionList = SerializationUtils.fromJsonStringToList(verStr, IndustryVersionInfo.class);
            if (versionList != null && !versionList.isEmpty()) {
                return versionList;
            }
        }
        verStr = getFromCache(COSMIC_BOS_CCS_PREFIX);
        if (StringUtils.isNotBlank(verStr)) {
            versionList = SerializationUtils.fromJsonStringToList(verStr, IndustryVersionInfo.class);
            if (versionList != null && !versionList.isEmpty()) {
                putToLocalCache(COSMIC_BOS_CCS_PREFIX, verStr);
            }
            return versionList;
        }
        // getVersionInfosFromDB catches its own errors, so a failure gives an empty list, which
        // is not cached.
        versionList = getVersionInfosFromDB(CCS_PREFIX);
        if (versionList != null && !versionList.isEmpty()) {
            String json = SerializationUtils.toJsonString(versionList);
            putToLocalCache(COSMIC_BOS_CCS_PREFIX, json);
            putToCache(COSMIC_BOS_CCS_PREFIX, json);
        }
        return versionList;
    }

    /**
     * Mirror of getVersionInfos for galaxy_ products under its own key, which
     * clearCache(productNumber, isv) removes together with the constellation list.
     */
    public static List<IndustryVersionInfo> getGalaxyVersionInfos() {
        String verStr = getFromLocalCache(COSMIC_BOS_GALAXY_PREFIX);
        List<IndustryVersionInfo> versionList = new ArrayList<>(10);
        if (StringUtils.isNotBlank(verStr)) {
            versionList = SerializationUtils.fromJsonStringToList(verStr, IndustryVersionInfo.class);
            if (versionList != null && !versionList.isEmpty()) {
                return versionList;
            }
        }
        verStr = getFromCache(COSMIC_BOS_GALAXY_PREFIX);
        if (StringUtils.isNotBlank(verStr)) {
            versionList = SerializationUtils.fromJsonStringToList(verStr, IndustryVersionInfo.class);
            if (versionList != null && !versionList.isEmpty()) {
                putToLocalCache(COSMIC_BOS_GALAXY_PREFIX, verStr);
            }
            return versionList;
        }
        // Searched with galaxy_ as the LIKE prefix, so the second entry is the highest galaxy_
        // version.
        versionList = getVersionInfosFromDB(GALAXY_PREFIX);
        if (versionList != null && !versionList.isEmpty()) {
            String json = SerializationUtils.toJsonString(versionList);
            putToLocalCache(COSMIC_BOS_GALAXY_PREFIX, json);
            putToCache(COSMIC_BOS_GALAXY_PREFIX, json);
        }
        return versionList;
    }

    /**
     * 获取版本显示
     */
    public static List<IndustryVersionInfo> getCaptionInfos() {
        // The same key is removed by clearCache(productNumber, isv, productName), which is what
        // makes a changed caption visible again.
        String cacheKey = VERSION_CAPTION_PREFIX+"."+COSMIC_BOS_VERSION_CAPTION_LIST;
        String captionStr = getFromLocalCache(cacheKey);
        List<IndustryVersionInfo> captionList = new ArrayList<>(10);
        if (StringUtils.isNotBlank(captionStr)) {
            captionList = SerializationUtils.fromJsonStringToList(captionStr, IndustryVersionInfo.class);
            if (captionList != null && !captionList.isEmpty()) {
                return captionList;
            }
        }
        captionStr = getFromCache(cacheKey);
        if (StringUtils.isNotBlank(captionStr)) {
            captionList = SerializationUtils.fromJsonStringToList(captionStr, IndustryVersionInfo.class);
            if (captionList != null && !captionList.isEmpty()) {
                putToLocalCache(cacheKey, captionStr);
            }
            return captionList;
        }
        // Reads every joined version and caption row; unlike the filtered caption loaders it keeps
        // blank captions.
        captionList = getCaptionInfosFromDB();
        if (captionList != null && !captionList.isEmpty()) {
            String json = SerializationUtils.toJsonString(captionList);
            putToLocalCache(cacheKey, json);
            putToCache(cacheKey, json);
        }
        return captionList;
    }

    /**
     * 按显示名称获取该名称的显示版本
     */
    public static List<IndustryVersionInfo> getCaption(String productName) {
        // productName goes into the key as given and is lowercased by genVersionCacheKey, so names
        // differing only in case share one cache entry.
        String cacheKey = VERSION_CAPTION_PREFIX+"."+productName;
        List<IndustryVersionInfo> captionList = new ArrayList<>(10);
        String captionStr = getFromLocalCache(cacheKey);
        if (StringUtils.isNotBlank(captionStr)) {
            captionList = SerializationUtils.fromJsonStringToList(captionStr, IndustryVersionInfo.class);
            if (captionList != null && !captionList.isEmpty()) {
                return captionList;
            }
        }
        captionStr = getFromCache(cacheKey);
        if (StringUtils.isNotBlank(captionStr)) {
            captionList = SerializationUtils.fromJsonStringToList(captionStr, IndustryVersionInfo.class);
            if (captionList != null && !captionList.isEmpty()) {
                putToLocalCache(cacheKey, captionStr);
            }
            return captionList;
        }
        captionList = getCaptionFromDB(productName);
        if (captionList != null && !captionList.isEmpty()) {
            String json = SerializationUtils.toJsonString(captionList);
            putToLocalCache(cacheKey, json);
            putToCache(cacheKey, json);
        }
        return captionList;
    }

    /**
     * 获取名称的显示
     */
    public static List<IndustryVersionInfo> getCaption(String isv, String productName) {
        // The key holds the exact productName while the database query prefix-matches it, so the
        // list cached for "ab" can include caption names such as "abc".
        String cacheKey = VERSION_CAPTION_PREFIX + "." + isv + "." + productName;
        List<IndustryVersionInfo> captionList = new ArrayList<>(10);
        String captionStr = getFromLocalCache(cacheKey);
        if (StringUtils.isNotBlank(captionStr)) {
            captionList = SerializationUtils.fromJsonStringToList(captionStr, IndustryVersionInfo.class);
            if (captionList != null && !captionList.isEmpty()) {
                // Each hit is logged with its full JSON, which records which tier answered.
                log.info("versionCaption local cache : " + captionStr);
                return captionList;
            }
        }
        captionStr = getFromCache(cacheKey);
        if (StringUtils.isNotBlank(captionStr)) {
            captionList = SerializationUtils.fromJsonStringToList(captionStr, IndustryVersionInfo.class);
            if (captionList != null && !captionList.isEmpty()) {
                putToLocalCache(cacheKey, captionStr);
            }
            log.info("versionCaption redis cache : " + captionStr);
            return captionList;
        }
        captionList = getCaptionFromDB(isv, productName);
        if (captionList != null && !captionList.isEmpty()) {
            String json = SerializationUtils.toJsonString(captionList);
            putToLocalCache(cacheKey, json);
            putToCache(cacheKey, json);
            log.info("versionCaption db : " + json);
        }
        return captionList;
    }

    /**
     * 获取指定产品的显示
     */
    public static IndustryVersionInfo getCaption(String productNumber, String isv, String productName) {
        // Key order is productNumber, productName, isv, the same order clearCache(productNumber,
        // isv, productName) rebuilds; changing one without the other leaves entries that are never
        // removed.
        String cacheKey = VERSION_CAPTION_PREFIX + "." + productNumber + "." + productName + "." + isv;
        IndustryVersionInfo captionInfo = null;
        String captionStr = getFromLocalCache(cacheKey);
        if (StringUtils.isNotBlank(captionStr)) {
            captionInfo = SerializationUtils.fromJsonString(captionStr, IndustryVersionInfo.class);
            if (captionInfo != null) {
                log.info("versionCaption local cache : " + captionStr);
                return captionInfo;
            }
        }
        captionStr = getFromCache(cacheKey);
        if (StringUtils.isNotBlank(captionStr)) {
            captionInfo = SerializationUtils.fromJsonString(captionStr, IndustryVersionInfo.class);
            if (captionInfo != null) {
                putToLocalCache(cacheKey, captionStr);
            }
            log.info("versionCaption redis cache : " + captionStr);
            return captionInfo;
        }
        // Only the first joined row is used, so the returned info carries a single caption even if
        // several rows match.
        captionInfo = getCaptionFromDB(productNumber, isv, productName);
        if (captionInfo != null) {
            String json = SerializationUtils.toJsonString(captionInfo);
            putToLocalCache(cacheKey, json);
            putToCache(cacheKey, json);
            log.info("versionCaption db : " + json);
        }
        return captionInfo;
    }

    /**
     * Removes from both tiers the three caption keys that these arguments can produce plus the
     * full caption list key, then removes the root key itself from the distributed cache.
     */
    public static void clearCache(String productNumber, String isv, String productName) {
        String cacheKey = VERSION_CAPTION_PREFIX + "." + productName;
        // Keys pass through genVersionCacheKey exactly as in the getters, so they match the stored
        // lowercase form.
        getLocalCache().remove(genVersionCacheKey(cacheKey));
        cache.remove(getRootCacheKey(), genVersionCacheKey(cacheKey));
        cacheKey = VERSION_CAPTION_PREFIX + "." + productNumber + "." + productName + "." + isv;
        getLocalCache().remove(genVersionCacheKey(cacheKey));
        cache.remove(getRootCacheKey(), genVersionCacheKey(cacheKey));
        cacheKey = VERSION_CAPTION_PREFIX + "." + isv + "." + productName;
        getLocalCache().remove(genVersionCacheKey(cacheKey));
        cache.remove(getRootCacheKey(), genVersionCacheKey(cacheKey));
        cacheKey = VERSION_CAPTION_PREFIX+"."+COSMIC_BOS_VERSION_CAPTION_LIST;
        getLocalCache().remove(genVersionCacheKey(cacheKey));
        cache.remove(getRootCacheKey(), genVersionCacheKey(cacheKey));
        cache.remove(getRootCacheKey());
    }

    /**
     * Returns at most two entries: the first cosmic_bos row, then the highest version among the
     * remaining rows, compared on the first three segments. Example: rows cosmic_bos,
     * constellation_a 2.1.3 and constellation_b 2.10.0 give cosmic_bos and constellation_b,
     * because 10 is greater than 1 numerically.
     */
    public static List<IndustryVersionInfo> getVersionInfosFromDB(String productPrefix) {
        String sql = "select " +
                                "fid, fproductnumber, fversion, ffullversion, fisv, fupgradetime " +
                           "from t_bas_industry_version " +
                           "where fproductnumber = 'cosmic_bos' or fproductnumber like ?;";
        // Bound as a LIKE pattern, so constellation_ becomes constellation_%; the underscore in
        // the prefix is itself a single-character wildcard in SQL LIKE.
        Object[] params = new Object[] {productPrefix + "%"};
        List<IndustryVersionInfo> versions = new ArrayList<>();
        try {
            List<IndustryVersionInfo> allVersion = DB.query(DBRoute.meta, sql, params,
                rs -> {
                    // rs.getRow() is read before the first next(), so it serves only as an initial
                    // capacity hint.
                    List<IndustryVersionInfo> vers = new ArrayList<>(rs.getRow());
                    while (rs.next()) {
                        long id = rs.getLong("fid");
                        String productNumber = rs.getString("fproductnumber");
                        String version = rs.getString("fversion");
                        String fullVersion = rs.getString("ffullversion");
                        String upgradeTime = rs.getString("fupgradetime");
                        String isv = rs.getString("fisv");
                        IndustryVersionInfo info = new IndustryVersionInfo(productNumber, isv, version);
                        info.setId(id);
                        info.setFullVersion(fullVersion);
                        info.setUpgradeTime(upgradeTime);
                        vers.add(info);
                    }
                    return vers;
                });
            // The break keeps only the first cosmic_bos row as the base entry.
            for (IndustryVersionInfo version: allVersion) {
                if (COSMIC_BOS.equals(version.getProductNumber())) {
                    versions.add(version);
                    break;
                }
            }
            // Removing entries equal to the base row keeps it out of the maximum taken below.
            allVersion.removeAll(versions);
            // Stream.max keeps the earlier element on a tie, so among versions equal in their
            // first three segments the first row returned by the query wins; with nothing left
            // only the base row remains.
            allVersion.stream().max(versionComparator()).ifPresent(versions::add);
        } catch (Exception e) {
            // Any exception, including a NumberFormatException from comparePartVer on a
            // non-numeric segment, is logged and an empty list is returned, never a partial one.
            log.error("查询发布版本信息异常...", e);
            versions.clear();
        }
        return versions;
    }

    /**
     * Runs the same query as getVersionInfosFromDB but returns every row keyed by product number,
     * a later row replacing an earlier one with the same number; it catches no exceptions and uses
     * neither cache.
     */
    public static Map<String, IndustryVersionInfo> getAllVersionInfosFromDB(String productPrefix) {
        String sql = "select " +
                                "fid, fproductnumber, fversion, ffullversion, fisv, fupgradetime " +
                           "from t_bas_industry_version " +
                           "where fproductnumber = 'cosmic_bos' or fproductnumber like ?;";
        Object[] params = new Object[] {productPrefix + "%"};
        return DB.query(DBRoute.meta, sql, params,
            rs -> {
                Map<String, IndustryVersionInfo> verMap = new HashMap<>(rs.getRow());
                while (rs.next()) {
                    long id = rs.getLong("fid");
                    String productNumber = rs.getString("fproductnumber");
                    String version = rs.getString("fversion");
                    String fullVersion = rs.getString("ffullversion");
                    String upgradeTime = rs.getString("fupgradetime");
                    String isv = rs.getString("fisv");
                    IndustryVersionInfo info = new IndustryVersionInfo(productNumber, isv, version);
                    info.setId(id);
                    info.setFullVersion(fullVersion);
                    info.setUpgradeTime(upgradeTime);
                    verMap.put(productNumber, info);
                }
                return verMap;
            });
    }

    /**
     * 按产品编码列表精确查询版本信息
     */
    public static Map<String, IndustryVersionInfo> getVersionInfosByProductNumbers(List<String> productNumbers) {
        // Null or empty input returns an empty map without querying.
        if (productNumbers != null && !productNumbers.isEmpty()) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select " +
                    "fid, fproductnumber, fversion, ffullversion, fisv, fupgradetime " +
                    "from t_bas_industry_version " +
                    "where ");
            // appendIn adds an IN condition over the given codes, so matching is exact with no
            // prefix search.
            sqlBuilder.appendIn("fproductnumber", productNumbers.toArray());
            try {
                return DB.query(DBRoute.meta, sqlBuilder,
                        rs -> {
                            // Sized by the number of requested codes; codes without a row are
                            // simply absent from the map, and a repeated product number keeps its
                            // last row.
                            Map<String, IndustryVersionInfo> verMap = new HashMap<>(productNumbers.size());
                            while (rs.next()) {
                                long id = rs.getLong("fid");
                                String productNumber = rs.getString("fproductnumber");
                                String version = rs.getString("fversion");
                                String fullVersion = rs.getString("ffullversion");
                                String upgradeTime = rs.getString("fupgradetime");
                                String isv = rs.getString("fisv");
                                IndustryVersionInfo info = new IndustryVersionInfo(productNumber, isv, version);
                                info.setId(id);
                                info.setFullVersion(fullVersion);
                                info.setUpgradeTime(upgradeTime);
                                verMap.put(productNumber, info);
                            }
                            return verMap;
                        });
            } catch (Exception e) {
                // A query failure yields an empty map, the same result as no matches.
                log.error("按产品编码列表精确查询版本信息异常...", e);
                return new HashMap<String, IndustryVersionInfo>(0);
            }
        }
        return new HashMap<String, IndustryVersionInfo>(0);
    }

    /**
     * Clears version entries for one product: with a non-blank isv both the product-only key and
     * the product-plus-isv key go, otherwise only the product-only key, always together with the
     * constellation list, the local galaxy list and finally the distributed root key.
     */
    public static void clearCache(String productNumber, String isv) {
        // The key is built before the blank check; a blank productNumber returns before anything
        // is removed.
        String key = genVersionCacheKey(productNumber);

        if (StringUtils.isBlank(productNumber)) {
            return;
        }
        if (StringUtils.isNotBlank(isv)) {
            getLocalCache().remove(key);
            cache.remove(getRootCacheKey(), key);
            // From here the key is the product-plus-isv entry read by getVersion(productNumber,
            // isv).
            key = genVersionCacheKey(productNumber, isv);
        }

        getLocalCache().remove(key);
        //清除星座cache
        getLocalCache().remove(genVersionCacheKey(COSMIC_BOS_CCS_PREFIX));
        cache.remove(getRootCacheKey(), genVersionCacheKey(COSMIC_BOS_CCS_PREFIX));
        getLocalCache().remove(genVersionCacheKey(COSMIC_BOS_GALAXY_PREFIX));

        cache.remove(getRootCacheKey(), key);
        cache.remove(getRootCacheKey());
    }

    /**
     * Returns the first matching row or null when there is none; query errors are logged and also
     * yield null, so callers cannot tell the two apart.
     */
    private static IndustryVersionInfo getVersionFromDB(String productNumber, String isv) {
        String sql = "select " +
                "fid, fproductnumber, fversion, ffullversion, fisv, fupgradetime " +
                "from t_bas_industry_version where fproductnumber = ? and fisv = ?;";
        Object[] params = new Object[] {productNumber, isv};
        try {
            return DB.query(DBRoute.meta, sql, params,
                new ResultSetHandler<IndustryVersionInfo>() {
                    @Override
                    public IndustryVersionInfo handle(ResultSet rs) throws Exception {
                        // The loop returns on its first pass, so at most one row is read.
                        while (rs.next()) {
                            long id = rs.getLong("fid");
                            String productNumber = rs.getString("fproductnumber");
                            String version = rs.getString("fversion");
                            String fullVersion = rs.getString("ffullversion");
                            String upgradeTime = rs.getString("fupgradetime");
                            String isv = rs.getString("fisv");
                            IndustryVersionInfo info = new IndustryVersionInfo(productNumber, isv, version);
                            info.setId(id);
                            info.setFullVersion(fullVersion);
                            info.setUpgradeTime(upgradeTime);
                            return info;
                        }
                        return null;
                    }
                });
        } catch (Exception e) {
            log.error("查询产品版本信息异常...", e);
        }
        return null;
    }

    private static String getFromLocalCache(String productNumber, String isv) {
        String key = genVersionCacheKey(productNumber, isv);
        return (String)getLocalCache().get(key);
    }

    private static String getFromCache(String productNumber, String isv) {
        String type = getRootCacheKey();
        String key = genVersionCacheKey(productNumber, isv);
        // ThreadCache is consulted first under a key joining the root key, which carries the
        // account id, and the entry key; the lambda reads the distributed cache.
        return (String) ThreadCache.get(type + "." + key,  () -> {
            return cache.get(type, key);
        });
    }

    /**
     * Returns every row for the product, possibly several with different isv values, an empty list
     * when none match, and null on a query error.
     */
    private static List<IndustryVersionInfo> getVersionFromDB(String productNumber) {
        String sql = "select " +
                "fid, fproductnumber, fversion, ffullversion, fisv, fupgradetime " +
                "from t_bas_industry_version where fproductnumber = ?;";
        Object[] params = new Object[] {productNumber};
        try {
            return DB.query(DBRoute.meta, sql, params,
            new ResultSetHandler<List<IndustryVersionInfo>>() {
                @Override
                public List<IndustryVersionInfo> handle(ResultSet rs) throws Exception {
                    List<IndustryVersionInfo> vers = new ArrayList<>(10);
                    while (rs.next()) {
                        long id = rs.getLong("fid");
                        String productNumber = rs.getString("fproductnumber");
                        String version = rs.getString("fversion");
                        String fullVersion = rs.getString("ffullversion");
                        String upgradeTime = rs.getString("fupgradetime");
                        String isv = rs.getString("fisv");
                        IndustryVersionInfo info = new IndustryVersionInfo(productNumber, isv, version);
                        info.setId(id);
                        info.setFullVersion(fullVersion);
                        info.setUpgradeTime(upgradeTime);
                        vers.add(info);
                    }
                    return vers;
                    }
                });
        } catch (Exception e) {
            log.error("查询产品版本信息异常...", e);
        }
        return null;
    }

    /**
     * Each version row is joined to its caption rows and grouped by fid, so three caption rows for
     * fid 7 become one info holding three captions; list order follows the HashMap, not the query.
     */
    private static List<IndustryVersionInfo> getCaptionInfosFromDB() {
        try {
            String sql = "select a.fid, a.fisv,a.fproductnumber, a.fproductname fname,a.fversion, a.fupgradetime, a.fproducttype," +
                    " b.fproductname, b.fcaption from t_bas_industry_version a join t_bas_versioncaption b on a.fid = b.fid;";
            return DB.query(DBRoute.meta, sql, rs -> {
                Map<Long, IndustryVersionInfo> infos = new HashMap<>(16);
                List<IndustryVersionInfo> vers =  new ArrayList<>(10);
                while (rs.next()) {
                    buildVersionInfo(infos, rs);
                }
                vers.addAll(infos.values());
                return vers;
            });
        } catch (Exception e) {
            log.error("查询显示版本信息异常...", e);
            // Errors give an empty list, which getCaptionInfos does not cache.
            return new ArrayList<>();
        }
    }

    private static List<IndustryVersionInfo> getCaptionFromDB(String productName) {
        // Captions equal to a single space or the literal text null are filtered out; the order by
        // upgrade time is not kept once rows are grouped into a HashMap.
        String sql = "select a.fid, a.fisv,a.fproductnumber, a.fproductname fname,a.fversion, a.fupgradetime, a.fproducttype, " +
                "b.fproductname, b.fcaption from t_bas_industry_version a join t_bas_versioncaption b on a.fid = b.fid where b.fproductname = ? and b.fcaption not in (' ', 'null') order by a.fupgradetime desc;";
        Object[] params = new Object[] {productName};
        try {
            return DB.query(DBRoute.meta, sql, params, rs -> {
                Map<Long, IndustryVersionInfo> infos = new HashMap<>(16);
                List<IndustryVersionInfo> vers = new ArrayList<>(10);
                while (rs.next()) {
                    buildVersionInfo(infos, rs);
                }
                vers.addAll(infos.values());
                return vers;
            });
        } catch (Exception e) {
            log.error("查询产品版本信息异常...", e);
            return new ArrayList<>(1);
        }
    }

    private static List<IndustryVersionInfo> getCaptionFromDB(String isv, String productName) {
        String sql = "select a.fid, a.fisv,a.fproductnumber, a.fproductname fname,a.fversion, a.fupgradetime, a.fproducttype, " +
                "b.fproductname, b.fcaption from t_bas_industry_version a join t_bas_versioncaption b on a.fid = b.fid " +
                "where  a.fisv = ? and b.fproductname like ? and b.fcaption not in (' ', 'null') order by a.fupgradetime desc;";
        // Turns the name into a LIKE prefix, e.g. "ab" becomes "ab%".
        productName = String.format("%s%s", productName, "%");
        // Typed VARCHAR parameters carry isv and the prefix pattern for the two placeholders.
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter("Fisv", Types.VARCHAR, isv);
        params[1] = new SqlParameter("FProductName", Types.VARCHAR, productName);
        try {
            return DB.query(DBRoute.meta, sql, params, rs -> {
                Map<Long, IndustryVersionInfo> infos = new HashMap<>(16);
                List<IndustryVersionInfo> vers = new ArrayList<>(10);
                while (rs.next()) {
                    buildVersionInfo(infos, rs);
                }
                vers.addAll(infos.values());
                return vers;
            });
        } catch (Exception e) {
            log.error("查询产品版本信息异常...", e);
            return new ArrayList<>(1);
        }
    }

    /**
     * Looks up one version by product number and isv whose caption row has the given caption
     * product name; no grouping map is passed, so the entry is built from one row.
     */
    private static IndustryVersionInfo getCaptionFromDB(String productNumber, String isv, String productName) {
        String sql = "select a.fid, a.fisv,a.fproductnumber, a.fproductname fname,a.fversion, a.fupgradetime, a.fproducttype, " +
                "b.fproductname, b.fcaption from t_bas_industry_version a join t_bas_versioncaption b on a.fid = b.fid " +
                "where a.fproductnumber = ? and a.fisv = ? and b.fproductname = ?;";
        Object[] params = new Object[] {productNumber, isv, productName};
        try {
            return DB.query(DBRoute.meta, sql, params, rs -> {
                while (rs.next()) {
                    return buildVersionInfo(null, rs);
                }
                return null;
            });
        } catch (Exception e) {
            log.error("查询产品版本信息异常...", e);
            return null;
        }
    }

    /**
     * Builds or extends a version entry from the current row: with a map, a row whose fid is
     * already present only adds its caption to that entry; with a null map each call creates a new
     * entry. fname is the version table's product name, while fproductname here is the caption
     * table's, so the two names can differ.
     */
    private static IndustryVersionInfo buildVersionInfo(Map<Long,IndustryVersionInfo> infos, ResultSet rs) throws SQLException {
        if (rs == null ) {
            return null;
        }
        Long id = rs.getLong("fid");
        IndustryVersionInfo info = infos == null ? null: infos.get(id);
        if (info == null) {
            String productNumber = rs.getString("fproductnumber");
            String version = rs.getString("fversion");
            String upgradeTime = rs.getString("fupgradetime");
            String isv = rs.getString("fisv");
            String name = rs.getString("fname");
            // Full version stays unset because the caption queries do not select ffullversion.
            info = new IndustryVersionInfo(productNumber, isv, version);
            info.setId(id);
            info.setUpgradeTime(upgradeTime);
            info.setProductName(name);
        }
        String pName = rs.getString("fproductname");
        String	caption = rs.getString("fcaption");
        // Each row adds exactly one caption, carrying the fid as its id.
        info.getVerCaption().add(new VersionCaptionInfo(id, caption, pName));
        if (infos != null) {
            // Putting an existing entry again changes nothing; a new entry is registered so later
            // rows with the same fid extend it.
            infos.put(id, info);
        }
        return info;
    }

    /**
     * Plain local read with no emptiness check; callers decide whether a parsed value counts as a
     * hit.
     */
    private static String getFromLocalCache(String productNumber) {
        String key = genVersionCacheKey(productNumber);
        return (String)getLocalCache().get(key);
    }

    private static String getFromCache(String productNumber) {
        String type = getRootCacheKey();
        String key = genVersionCacheKey(productNumber);
        // Same ThreadCache-then-distributed lookup as the two-argument form, keyed by the
        // product-only entry.
        return (String) ThreadCache.get(type + "." + key,  () -> {
            return cache.get(type, key);
        });
    }

    /**
     * Protected, so code in this package or subclasses can prime the local tier; the value must be
     * JSON the getters can deserialize.
     */
    protected static void putToLocalCache(String productNumber, String ver) {
        String key = genVersionCacheKey(productNumber);
        getLocalCache().put(key, ver);
    }

    protected static void putToLocalCache(String productNumber, String isv, String ver) {
        String key = genVersionCacheKey(productNumber, isv);
        getLocalCache().put(key, ver);
    }

    /**
     * Writes under the current account's root key; the value must be JSON the getters can
     * deserialize.
     */
    protected static void putToCache(String productNumber, String ver) {
        String rootCacheKey = getRootCacheKey();
        String key = genVersionCacheKey(productNumber);
        cache.put(rootCacheKey, key, ver);
    }

    protected static void putToCache(String productNumber, String isv, String ver) {
        String rootCacheKey = getRootCacheKey();
        String key = genVersionCacheKey(productNumber, isv);
        cache.put(rootCacheKey, key, ver);
    }

    /**
     * For example, account id 100 gives 100_INDUSTRY_VERSION_TYPE_REGION_CACHE_KEY, keeping
     * accounts apart in the shared distributed region.
     */
    private static String getRootCacheKey() {
        return String.format("%s_%s_%s", CacheKeyUtil.getAcctId(), INDUSTRY_VERSION_TYPE, "CACHE_KEY");
    }

    /**
     * The whole key is lowercased, e.g. Cosmic_BOS becomes cosmic_bos.cache_key, so keys differing
     * only in case collide.
     */
    private static String genVersionCacheKey(String key) {
        return (key + ".cache_key").toLowerCase();
    }

    /**
     * For example, cosmic_bos and ABC give cosmic_bos.abc.cache_key.
     */
    private static String genVersionCacheKey(String key, String isv) {
        return (key + "." + isv + ".cache_key").toLowerCase();
    }


    /**
     * Builds a fresh config on each call and asks the factory for the local cache identified by
     * the request's account id and INDUSTRY_VERSION_TYPE; the config sets a timeout of 20 * 60 and
     * at most 50 items.
     */
    private static LocalMemoryCache getLocalCache() {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(20 * 60);
        info.setMaxItemSize(50);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.getOrCreate().getAccountId(), INDUSTRY_VERSION_TYPE, info);
    }

    /**
     * Orders infos by their version string, comparing only the first three dotted segments.
     */
    private static Comparator<IndustryVersionInfo> versionComparator() {
        return (o1, o2) -> {
            return comparePartVer(o1.getVersion(), o2.getVersion(), 3);
        };
    }

    /**
     * Compares two dotted numeric versions segment by segment and stops before index part, with
     * part 0 comparing every segment; returns 1 when fullVer is greater, -1 when dbVer is, and 0
     * otherwise.
     */
    protected static int comparePartVer(String fullVer, String dbVer, int part) {
        // Two blank values are equal; a single blank value ranks below any non-blank one.
        if (kd.bos.util.StringUtils.isBlank(dbVer) && kd.bos.util.StringUtils.isBlank(fullVer)) {
            return 0;
        }
        if (kd.bos.util.StringUtils.isBlank(dbVer)) {
            return 1;
        }
        if (kd.bos.util.StringUtils.isBlank(fullVer)) {
            return -1;
        }
        // split takes a regex, so the dot is escaped; Integer.parseInt throws
        // NumberFormatException for any non-numeric segment such as 0a in 1.0a.
        String[] verStrs = fullVer.split("\\.");
        String[] dbVerStrs = dbVer.split("\\.");
        // length is the larger of the two segment counts.
        int length = dbVerStrs.length;
        if (verStrs.length> dbVerStrs.length) {
            length = verStrs.length;
        }

        // missing segments of the shorter version count as 0
        Integer[] intVers = new Integer[length];
        for (int i = 0; i < length; i++) {
            if (i >= verStrs.length) {
                intVers[i] = 0;
            } else {
                intVers[i] = Integer.parseInt(verStrs[i]);
            }
        }

        Integer[] intDbVers = new Integer[length];
        for (int i = 0; i < length; i++) {
            if (i >= dbVerStrs.length) {
                intDbVers[i] = 0;
            } else {
                intDbVers[i] = Integer.parseInt(dbVerStrs[i]);
            }
        }


        int result = 0;
        for (int i = 0; i < length; i++) {
            // Segments from index part onward are ignored, e.g. part 2 makes 1.2.9 and 1.2.0
            // equal; a negative part never matches, so every segment is compared.
            if (part != 0 && part == i) {
                break;
            }
            // Comparison is numeric: for 1.10 against 1.9, index 0 is equal and at index 1 10 is
            // greater than 9, giving 1, unlike a string comparison.
            if (intVers[i] > intDbVers[i]) {
                result = 1;
                break;
            }
            if (intVers[i] < intDbVers[i])
            {
                result = -1;
                break;
            }

        }
        // The first differing segment decides; 2.1 and 2.1.0 return 0 because the missing segment
        // counts as 0.
        return result;
    }

}
