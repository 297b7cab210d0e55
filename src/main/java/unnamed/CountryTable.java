/*
 * Maps a country calling code to a country name. The constructor loads two parallel arrays into an
 * IntHashMap, and nameOf looks up the exact code. A code shared by several countries carries one
 * combined name, such as 1 for "United States/Canada".
 */
package unnamed;

/**
 * ITU-T E.164 country calling codes and the country each reaches; nameOf gives null for others.
 */
public final class CountryTable {
    /**
     * Calling codes in ascending order. Entry i belongs with NAMES[i], so both arrays must be
     * changed together and kept the same length.
     */
    private static final int[] CODES = {
            1, 7, 20, 27, 30, 31, 32, 33, 34, 36, 39, 40, 41, 43, 44, 45, 46, 47, 48, 49, 51, 52, 53, 54, 55,
            56, 57, 58, 60, 61, 62, 63, 64, 65, 66, 81, 82, 84, 86, 90, 91, 92, 93, 94, 95, 98, 211, 212,
            213, 216, 218, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235,
            236, 237, 238, 239, 240, 241, 242, 243, 244, 245, 248, 249, 250, 251, 252, 253, 254, 255, 256,
            257, 258, 260, 261, 262, 263, 264, 265, 266, 267, 268, 269, 290, 291, 297, 298, 299, 350, 351,
            352, 353, 354, 355, 356, 357, 358, 359, 370, 371, 372, 373, 374, 375, 376, 377, 378, 380, 381,
            382, 385, 386, 387, 389, 420, 421, 423, 500, 501, 502, 503, 504, 505, 506, 507, 509, 590, 591,
            592, 593, 594, 595, 596, 597, 598, 599, 670, 672, 673, 674, 675, 676, 677, 678, 679, 680, 682,
            685, 686, 687, 688, 689, 691, 692, 850, 852, 853, 855, 856, 880, 886, 960, 961, 962, 963, 964,
            965, 966, 967, 968, 970, 971, 972, 973, 974, 975, 976, 977, 992, 993, 994, 995, 996, 998 };
    /**
     * Names sit at the same positions as their codes in CODES: 44 is at index 14 in both, giving
     * "United Kingdom", and 49 is at index 19, giving "Germany".
     */
    private static final String[] NAMES = {
            "United States/Canada", "Russia/Kazakhstan", "Egypt", "South Africa", "Greece", "Netherlands",
            "Belgium", "France", "Spain", "Hungary", "Italy", "Romania", "Switzerland", "Austria",
            "United Kingdom", "Denmark", "Sweden", "Norway", "Poland", "Germany", "Peru", "Mexico", "Cuba",
            "Argentina", "Brazil", "Chile", "Colombia", "Venezuela", "Malaysia", "Australia", "Indonesia",
            "Philippines", "New Zealand", "Singapore", "Thailand", "Japan", "South Korea", "Vietnam",
            "China", "Turkey", "India", "Pakistan", "Afghanistan", "Sri Lanka", "Myanmar", "Iran",
            "South Sudan", "Morocco", "Algeria", "Tunisia", "Libya", "Gambia", "Senegal", "Mauritania",
            "Mali", "Guinea", "Cote d'Ivoire", "Burkina Faso", "Niger", "Togo", "Benin", "Mauritius",
            "Liberia", "Sierra Leone", "Ghana", "Nigeria", "Chad", "Central African Republic", "Cameroon",
            "Cape Verde", "Sao Tome and Principe", "Equatorial Guinea", "Gabon", "Congo", "DR Congo",
            "Angola", "Guinea-Bissau", "Seychelles", "Sudan", "Rwanda", "Ethiopia", "Somalia", "Djibouti",
            "Kenya", "Tanzania", "Uganda", "Burundi", "Mozambique", "Zambia", "Madagascar", "Reunion",
            "Zimbabwe", "Namibia", "Malawi", "Lesotho", "Botswana", "Eswatini", "Comoros", "Saint Helena",
            "Eritrea", "Aruba", "Faroe Islands", "Greenland", "Gibraltar", "Portugal", "Luxembourg",
            "Ireland", "Iceland", "Albania", "Malta", "Cyprus", "Finland", "Bulgaria", "Lithuania", "Latvia",
            "Estonia", "Moldova", "Armenia", "Belarus", "Andorra", "Monaco", "San Marino", "Ukraine",
            "Serbia", "Montenegro", "Croatia", "Slovenia", "Bosnia and Herzegovina", "North Macedonia",
            "Czech Republic", "Slovakia", "Liechtenstein", "Falkland Islands", "Belize", "Guatemala",
            "El Salvador", "Honduras", "Nicaragua", "Costa Rica", "Panama", "Haiti", "Guadeloupe", "Bolivia",
            "Guyana", "Ecuador", "French Guiana", "Paraguay", "Martinique", "Suriname", "Uruguay",
            "Netherlands Antilles", "East Timor", "Norfolk Island", "Brunei", "Nauru", "Papua New Guinea",
            "Tonga", "Solomon Islands", "Vanuatu", "Fiji", "Palau", "Cook Islands", "Samoa", "Kiribati",
            "New Caledonia", "Tuvalu", "French Polynesia", "Micronesia", "Marshall Islands", "North Korea",
            "Hong Kong", "Macau", "Cambodia", "Laos", "Bangladesh", "Taiwan", "Maldives", "Lebanon",
            "Jordan", "Syria", "Iraq", "Kuwait", "Saudi Arabia", "Yemen", "Oman", "Palestine",
            "United Arab Emirates", "Israel", "Bahrain", "Qatar", "Bhutan", "Mongolia", "Nepal",
            "Tajikistan", "Turkmenistan", "Azerbaijan", "Georgia", "Kyrgyzstan", "Uzbekistan" };

    /**
     * Public, and filled once by the constructor with an initial size taken from the number of
     * codes.
     */
    public IntHashMap codes = new IntHashMap(CODES.length);

    public CountryTable() {
        // Each code is put with the name at its index. NAMES must be at least as long as CODES, or
        // this loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < CODES.length; i++) {
            codes.put(CODES[i], NAMES[i]);
        }
    }

    public final String nameOf(int code) {
        // Lookup is by the whole code, so a full number must first be cut down to its code. Both 4
        // and 441 give null, while 44 gives "United Kingdom".
        return (String) codes.get(code);
    }
}
