package com.cydalin.geo;

/**
 * Resource ids of XML files, looked up by field name.
 */
public final class R$xml {
    public static int file_paths = 2131886082;
    public static int network_security_config = 2131886083;
}
