/*
 * Example caller: sets the request's account, then calls each public method of
 * IndustryVersionService with a product number, an isv and a caption product name, printing
 * what comes back as JSON.
 */
package kd.bos.dbversion.example;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dbversion.IndustryVersionService;

/**
 * Small command-line driver that calls every public IndustryVersionService method once and prints
 * each answer, so a reader can see the shape of each result against a real meta database.
 */
public class VersionExample {
    public static void main(String[] args) {
        // All three arguments are required; with fewer, it prints usage and exits with status 2
        // before any service call.
        if (args.length < 3) {
            System.err.println("usage: VersionExample productNumber isv captionProductName");
            System.exit(2);
        }
        String productNumber = args[0];
        String isv = args[1];
        String productName = args[2];
        // The account id is set before the first call because cached answers are kept apart per
        // account, as the service tests check; every call below uses account 100.
        RequestContext.getOrCreate().setAccountId("100");

        print("getVersion(productNumber)", IndustryVersionService.getVersion(productNumber));
        print("getVersion(productNumber, isv)", IndustryVersionService.getVersion(productNumber, isv));
        print("getVersionInfos()", IndustryVersionService.getVersionInfos());
        print("getGalaxyVersionInfos()", IndustryVersionService.getGalaxyVersionInfos());
        print("getCaptionInfos()", IndustryVersionService.getCaptionInfos());
        print("getCaption(productName)", IndustryVersionService.getCaption(productName));
        print("getCaption(isv, productName)", IndustryVersionService.getCaption(isv, productName));
        print("getCaption(productNumber, isv, productName)", IndustryVersionService.getCaption(productNumber, isv, productName));
        // The three-argument form drops the caption entries and the two-argument form drops the
        // version entries, matching the two groups of getters called above.
        IndustryVersionService.clearCache(productNumber, isv, productName);
        IndustryVersionService.clearCache(productNumber, isv);
        System.out.println("clearCache: caption and version entries removed");
        // Both FromDB calls read the base row plus rows whose product number starts with the
        // prefix; the first gives a list, the second a map keyed by product number.
        print("getVersionInfosFromDB(\"constellation_\")", IndustryVersionService.getVersionInfosFromDB("constellation_"));
        print("getAllVersionInfosFromDB(\"constellation_\")", IndustryVersionService.getAllVersionInfosFromDB("constellation_"));
        // Product numbers here must match exactly, so a product that only shares a prefix with the
        // argument does not appear in the map.
        print("getVersionInfosByProductNumbers([productNumber])",
                IndustryVersionService.getVersionInfosByProductNumbers(Collections.singletonList(productNumber)));
    }

    /**
     * Each answer goes through SerializationUtils, so a null answer, such as getVersion for an isv
     * with no row, prints as the JSON literal null.
     */
    private static void print(String call, Object answer) {
        System.out.println(call + ": " + SerializationUtils.toJsonString(answer));
    }
}
