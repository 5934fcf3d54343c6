/*
 * Defines a set of resource kinds, each with a fixed relative path segment, and holds static
 * lookup tables keyed by identifier strings: partner display names, partner contact values,
 * partner policy page locations and destination slugs. The JVM builds the enum constants first
 * when the class initializes, then the static maps in the order they appear. The three partner
 * tables share keys in nested sets: every policy key is also an email key, and every email key is
 * also a partner key. A key found in a narrower table is therefore in the wider ones, but not the
 * other way round.
 */
package com.cyrotia.audioguide.data;

import java.util.HashMap;

/**
 * The segment of each constant except Root ends in a slash. Root's segment has no characters.
 */
public enum ResourceType {
    Root(""),

    Audio("audio/"),
    Gpx("gpx/"),
    Tiles("mbtiles/"),
    Media("media/"),
    Routes("routes/"),
    /**
     * getLocation() runs while the enum constants are being built, before any static field of this
     * class is set. It works here only because it returns a literal, which makes the segment
     * localized_res/any/. If it ever read a static field of this enum, that field would still hold
     * null or zero at this point.
     */
    Localized("localized_res/" + getLocation() + "/"),
    Video("video/"),
    Partners("partners/");

    /**
     * The constructor sets this once per constant and it is final, so a constant yields the same
     * segment for the life of the process.
     */
    private final String subPath;

    ResourceType(String subPath) {
        this.subPath = subPath;
    }

    /**
     * Returns the stored segment without computing anything, so repeated calls always agree.
     */
    public String getSubPath() {
        return subPath;
    }

    /**
     * Always returns the same literal, so nothing in this class varies the Localized segment at
     * run time.
     */
    private static String getLocation() {
        return "any";
    }

    /**
     * Built with the double-brace idiom: an anonymous HashMap subclass whose instance initializer
     * runs the put calls. The raw new HashMap() is assigned to a typed field, which is an
     * unchecked conversion the compiler accepts with a warning. Final fixes only the reference, so
     * put or remove on the map still changes it for every reader. Two keys map to the same value,
     * test, so the values are not unique and cannot be inverted into a lookup by name without
     * losing an entry.
     */
    public static final HashMap<String, String> partners = new HashMap() {{
        put("5d5a84dd0c0aac88e0017a4b", "Example Company 1");
        put("58f5070d1f30e9bec023e2f4", "Example Company 2");
        put("5e205f940c0aceb2ddb8fa9a", "Example Company 3");
        put("63c94a900c0a96ff07d73be2", "Example Company 4");
        put("62f9f23e0c0a1778bc34f32c", "Example Company 5");
        put("62a6e4ea0c0ab3438b152f20", "Example Company 6");
        // Neither this key nor the next one is in partners_emails or partners_policy_addresses, so
        // get on those maps returns null for both.
        put("636259cb0c0aefe468aa5c09", "test");
        put("6377b8540c0a87f2047602de", "test");
        put("6399a09b0c0a4c5ebd176b2a", "Example Company 7");
        put("64009a5b0c0a247a0ff8849b", "Example Company 8");
        put("6409c9d70c0af7a5b6d05be0", "Example Company 9");
        put("63d8147f0c0a2caa0668701d", "Example Company 10");
        put("63f212ca0c0a5ea956a07187", "Example Company 11");
        put("642bfc720c0abb72ad7b4dfc", "Example Company 12");
        put("63d810800c0a2caa06686fe5", "Example Company 13");
    }};
    /**
     * Holds 13 of the 15 partner keys, and many keys share one contact value. HashMap get returns
     * null for a key that is not present, so callers must handle a partner with no contact rather
     * than assume every partner has one.
     */
    public static final HashMap<String, String> partners_emails = new HashMap() {{
        put("5d5a84dd0c0aac88e0017a4b", "contact1@mail.example");
        put("58f5070d1f30e9bec023e2f4", "contact2@mail.example");
        put("5e205f940c0aceb2ddb8fa9a", "owner@mail.example");
        put("63c94a900c0a96ff07d73be2", "owner@mail.example");
        put("62f9f23e0c0a1778bc34f32c", "owner@mail.example");
        put("62a6e4ea0c0ab3438b152f20", "owner@mail.example");
        put("6399a09b0c0a4c5ebd176b2a", "owner@mail.example");
        put("64009a5b0c0a247a0ff8849b", "owner@mail.example");
        put("6409c9d70c0af7a5b6d05be0", "owner@mail.example");
        put("63d8147f0c0a2caa0668701d", "owner@mail.example");
        put("63f212ca0c0a5ea956a07187", "owner@mail.example");
        put("642bfc720c0abb72ad7b4dfc", "owner@mail.example");
        put("63d810800c0a2caa06686fe5", "owner@mail.example");
    }};
    /**
     * Holds 11 keys, each also present in partners_emails. The first two partner keys have no
     * entry here. The values are complete locations and are not built from any ResourceType
     * segment.
     */
    public static final HashMap<String, String> partners_policy_addresses = new HashMap() {{
        put("5e205f940c0aceb2ddb8fa9a", "https://policies.example/agb/privacy_policy_company3.html");
        put("63c94a900c0a96ff07d73be2", "https://policies.example/agb/privacy_policy_company4.html");
        put("62f9f23e0c0a1778bc34f32c", "https://policies.example/agb/privacy_policy_company5.html");
        put("62a6e4ea0c0ab3438b152f20", "https://policies.example/agb/privacy_policy_company6.html");
        put("6399a09b0c0a4c5ebd176b2a", "https://policies.example/agb/privacy_policy_company7.html");
        put("64009a5b0c0a247a0ff8849b", "https://policies.example/agb/privacy_policy_company8.html");
        put("6409c9d70c0af7a5b6d05be0", "https://policies.example/agb/privacy_policy_company9.html");
        put("63d8147f0c0a2caa0668701d", "https://policies.example/agb/privacy_policy_company10.html");
        put("63f212ca0c0a5ea956a07187", "https://policies.example/agb/privacy_policy_company11_de.html");
        put("642bfc720c0abb72ad7b4dfc", "https://policies.example/agb/privacy_policy_company12_en.html");
        put("63d810800c0a2caa06686fe5", "https://policies.example/agb/privacy_policy_company13_de.html");
    }};
    /**
     * Maps destination keys to lowercase slugs with spaces and punctuation removed. For example,
     * Frankfurt am main becomes frankfurtammain, and St-Moritz becomes stmoritz. The region
     * headings only group lines for readers: a HashMap does not keep insertion order, so iteration
     * returns entries in hash order, not in the order listed. A repeated key in a later put would
     * silently replace the earlier value.
     */
    private static final HashMap<String, String> destinations = new HashMap() {{
        // Russia
        put("550000ec0b75baa0b365dad9", "spb"); // SPB
        // Europe
        put("55defcf045cee850d7d91800", "lucerne"); // Lucerne
        put("5bd2d4d9cd6eec94f06be275", "adelboden"); // Adelboden
        put("5c3ee7a49008f16060c19ad7", "rome"); // Rome
        put("5c7e5bae9008df6139111cb7", "london"); // London
        put("5c3ef5859008d44539d122cc", "barcelona"); // Barcelona
        put("5c4aef729008f87856deba1c", "paris"); // Paris
        put("5c4aefae9008f87856deba1d", "amsterdam"); // Amsterdam
        put("5c4aeee29008f87856deba1b", "lisbon"); // Lisbon
        put("5c614e5890089dd0dbea8e5e", "innsbruck"); // Innsbruck
        put("5c7e5e119008df6139111cbb", "istanbul"); // Istanbul
        put("5c7e5d009008df6139111cb9", "prague"); // Prague
        put("5c7e5f529008df6139111cbd", "mallorka"); // Mallorka
        put("5c90ef3b90080f0c8e045dec", "milan"); // Milan
        put("5c90ef4d90080f0c8e045ded", "florence"); // Florence
        put("5c90ef1b90080f0c8e045deb", "moscow"); // Moscow
        put("5c90ef8290080f0c8e045dee", "copenhagen"); // Copenhagen
        put("5cbdbf189008572f353bb934", "geneva"); // Geneva
        put("5cbdbeee9008572f353bb933", "munich"); // Munich
        put("5cbdbe6b9008572f353bb931", "berlin"); // Berlin
        put("5cbdbe829008572f353bb932", "hamburg"); // Hamburg
        put("5cbdbf489008572f353bb937", "vienna"); // Vienna
        put("5c3f2e769008d44539d123ae", "venice"); // Venice

        // Switzerland
        put("5d6fbce10c0a7b04beeb22cf", "thun"); // Thun
        put("5b75b66ccd6e3d9a2c2bdd50", "zurich"); // Zurich
        put("5bbb6196cd6e7a5669f8673d", "zermatt"); // Zermatt
        put("5b75d130cd6e3d9a2c2bdd68", "bern"); // Bern
        put("5bbb626acd6e7a5669f86741", "basel"); // Basel
        put("5c90efb990080f0c8e045def", "stmoritz"); // St-Moritz
        put("5cdc1a1990084301aa1b0c83", "stgallen"); // St.Gallen
        put("5bbb6100cd6e7a5669f8673b", "asconaandlocarno"); // Ascona and Locarno
        put("5bbb61cbcd6e7a5669f8673e", "saasfee"); // Saas Fee
        put("5cdc07a190084301aa1b0c23", "lugano"); // Lugano
        put("5bbb62b6cd6e7a5669f86742", "interlaken"); // Interlaken
        put("5f36869e0c0ab61cf01f5680", "gstaad"); // Gstaad

        // The entries from here on sit under the Switzerland heading but continue the same flat
        // map, so where an entry sits under a heading has no effect on lookup.
        put("5db6b1140c0ab1e07f9a929f", "athens"); // Athens
        put("5d3feae10c0a723766eae280", "brussels"); // Brussels
        put("5d3feb5b0c0a723766eae281", "budapest"); // Budapest
        put("5cf640540c0a4834d5520992", "bordeaux"); // Bordeaux
        put("5d3fec0d0c0a723766eae286", "valencia"); // Valencia
        put("5d1240af0c0a6b8dcac472ab", "dusseldorf"); // Dusseldorf
        put("5d1240e90c0a6b8dcac472ad", "salzburg"); // Salzburg
        put("5d3febe80c0a723766eae285", "cologne"); // Cologne
        put("5ce3e3f690084573832caf34", "madrid"); // Madrid
        put("5d3fec2d0c0a723766eae287", "nice"); // Nice
        put("5d3feb760c0a723766eae283", "oslo"); // Oslo
        put("5d3ef8910c0a8e73810648e0", "stockholm"); // Stockholm
        put("5d1240820c0a6b8dcac472aa", "frankfurtammain"); // Frankfurt am main
        put("5d3ef8c40c0a8e73810648e1", "helsinki"); // Helsinki
        put("5d3febad0c0a723766eae284", "stuttgart"); // Stuttgart
        put("5f7aee500c0a3701eda372e1", "andermatt"); // Andermatt
        put("5f7aee730c0a3701eda372e2", "engelberg"); // Engelberg

        // Switzerland and Liechtenstein
        put("6059da840c0ab619c0d84638", "aarau"); // Aarau
        put("609ab18f0c0a85e95747327e", "appenzellausserrhoden"); // Appenzell Ausserrhoden
        put("608a9a650c0a46aa2c2955ae", "appenzellinnerrhoden"); // Appenzell Innerrhoden
        put("5f9955610c0a19423ef2ab42", "arosa"); // Arosa
        put("609ab1ab0c0a85e95747327f", "basellandschaft"); // Basel-Landschaft
        put("5bbb6230cd6e7a5669f86740", "bellinzona"); // Bellinzona
        put("5f98298d0c0a19423ef2a9a6", "biel"); // Biel
        put("5c90f06590080f0c8e045df3", "burgenstock"); // Burgenstock
        put("5f982a460c0a19423ef2a9a7", "chur"); // Chur
        put("5f99557b0c0a19423ef2ab43", "davos"); // Davos
        put("5f9955980c0a19423ef2ab44", "flimsandlaax"); // Flims and Laax
        put("6059dadc0c0ab619c0d8463a", "frauenfeld"); // Frauenfeld
        // This key and freiburgimbreisgau further down are separate keys with separate slugs. A
        // prefix test on freiburg would also match the longer slug, so compare slugs whole.
        put("5f982a660c0a19423ef2a9a8", "freiburg"); // Freiburg
        put("608a9a350c0a46aa2c2955ad", "glarus"); // Glarus
        put("609ab1c80c0a85e957473280", "jura"); // Jura
        put("5f9955e60c0a19423ef2ab4a", "lausanne"); // Lausanne
        put("5f9955b20c0a19423ef2ab47", "montana"); // Montana
        put("6059daf70c0ab619c0d8463b", "neuenburg"); // Neuenburg
        put("5f4faf290c0a3e219ded28ae", "nidwalden"); // Nidwalden
        put("5f4f9f960c0a3e219ded289b", "obwalden"); // Obwalden
        put("5f99560e0c0a19423ef2ab4b", "schaffhausen"); // Schaffhausen
        put("5f4faf6a0c0a3e219ded28af", "schwyz"); // Schwyz
        put("5f99562b0c0a19423ef2ab4c", "sion"); // Sion
        put("5f982a830c0a19423ef2a9a9", "solothurn"); // Solothurn
        put("5f4faf950c0a3e219ded28b0", "uri"); // Uri
        put("5f9956d40c0a19423ef2ab4e", "vaduz"); // Vaduz
        put("5f9955ca0c0a19423ef2ab48", "verbier"); // Verbier
        put("6059dabe0c0ab619c0d84639", "zug"); // Zug

        // Russian Cities
        put("62226c460c0a2f269585ba3b", "yekaterinburg"); // yekaterinburg
        put("622277e90c0a2f269585ba5c", "yaroslavl"); // yaroslavl
        put("62227a380c0a2f269585ba67", "vladimir"); // vladimir
        put("62226eee0c0a2f269585ba42", "tula"); // tula
        put("622273390c0a2f269585ba46", "nizhnynovgorod"); // nizhnynovgorod
        put("6222750f0c0a2f269585ba4a", "kaliningrad"); // kaliningrad

        // German Cities
        put("624ca7190c0adbc830ab8ca2", "wuerzburg"); // wuerzburg
        put("624b505e0c0ac65b5199df68", "wiesbaden"); // wiesbaden
        put("624b4a610c0ac65b5199df44", "nuremberg"); // nuremberg
        put("624cae210c0adbc830ab8cc4", "memmingen"); // memmingen
        put("624c9ed90c0adbc830ab8c9d", "luebeck"); // luebeck
        put("624b43940c0ac65b5199df36", "leipzig"); // leipzig
        put("624ca99f0c0adbc830ab8cbb", "kempten"); // kempten
        put("624ca5a20c0adbc830ab8ca0", "heidelberg"); // heidelberg
        // This slug is distinct from freiburg above even though it starts with the same letters.
        put("624c9d9a0c0adbc830ab8c99", "freiburgimbreisgau"); // freiburgimbreisgau
        put("616eb11f0c0a939cd34c0119", "dresden"); // dresden
        put("624b47f80c0ac65b5199df3c", "dortmund"); // dortmund
        put("624b4d270c0ac65b5199df47", "bonn"); // bonn
        put("624b4ef90c0ac65b5199df51", "augsburg"); // augsburg

        // Turkey
        put("62a8e8d70c0a7591b1c945dc", "antalya"); // antalya

        // Asia
        put("62a45c2d0c0ab3438b152492", "kualalumpur"); // kualalumpur

        // India
        put("628d3b020c0ad2a5a6810a7d", "jaipur"); // jaipur

        // Africa and Middle East
        put("628d396b0c0ad2a5a6810a79", "johannesburg"); // johannesburg
        put("61fa7c310c0a5c9c7f70ba75", "capetown"); // capetown
        put("61fa7a890c0a5c9c7f70ba73", "cairo"); // cairo
        put("61fa6d640c0a5c9c7f70ba42", "dubai"); // dubai

        //Asia
        put("628d37500c0ad2a5a6810a77", "phuket"); // phuket

        // China
        put("628d353e0c0ad2a5a6810a75", "shenzhen"); // shenzhen
        put("628d32a70c0ad2a5a6810a53", "macau"); // macau


        // Australia
        put("61fa6f760c0a5c9c7f70ba4e", "sydney"); // sydney

        // USA
        put("61fa69a60c0a5c9c7f70ba33", "sanfrancisco"); // sanfrancisco
        put("61fa68300c0a5c9c7f70ba2f", "losangeles"); // losangeles
        put("61fa65900c0a5c9c7f70ba27", "lasvegas"); // lasvegas

        // Asia
        put("61fa64320c0a5c9c7f70ba25", "seoul"); // seoul
        put("61fa62ca0c0a5c9c7f70ba23", "tokyo"); // tokyo
        put("61fa5f870c0a5c9c7f70ba19", "singapore"); // singapore
        put("61fa57b70c0a5c9c7f70ba0c", "hongkong"); // hongkong
        put("61fa56800c0a5c9c7f70ba08", "chengdu"); // chengdu
        put("61fa54f20c0a5c9c7f70ba03", "xian"); // xian
        put("61fa52d10c0a5c9c7f70b9fd", "shanghai"); // shanghai
        put("61fa50c10c0a5c9c7f70b9ed", "beijing"); // beijing

        // India
        put("61f964c20c0a5c9c7f70b9c4", "newdelhi"); // newdelhi

        // USA
        put("616eb2da0c0a939cd34c011a", "newyork"); // new york
    }};
}
