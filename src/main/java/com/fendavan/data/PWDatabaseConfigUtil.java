package com.fendavan.data;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class PWDatabaseConfigUtil extends OrmLiteConfigUtil {

    // Writes the ORMLite config file for the data classes.
    public static void main(String[] args) throws Exception {

        writeConfigFile("ormlite_config.txt");
    }
}
