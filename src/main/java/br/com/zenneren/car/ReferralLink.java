package br.com.zenneren.car;

/** Cria links de indicação de cadastro, com o código do carro quando ele é válido. */
final class ReferralLink {
    /**
     * Returns null when the referral code doesn't match ED- plus 16 uppercase hex digits. A car
     * code in the wrong shape is dropped, but the link is still built.
     */
    static String create(String referralCode, String carCode) {
        if (referralCode == null || !referralCode.matches("ED-[A-F0-9]{16}")) return null;
        String url = "https://cadastro.example/?ref=" + referralCode;
        if (carCode != null && carCode.matches("[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}"))
            url += "&car=" + carCode;
        return url;
    }
}
