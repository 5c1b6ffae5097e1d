/*
 * Base for data seeders: subclasses insert rows in make(), and available() reports whether the
 * database file exists at a fixed path.
 */
package com.dratevio.clubtotalgaz.Seeder;

import java.io.File;

public abstract class Seeder {
    public static final String dbName = "/data/data/net.wls.totalgazbeta/databases/totalgaz_beta.db";

    public abstract void make();

    public static boolean available(){
        File dbFile = new File(dbName);
        return dbFile.exists();

    }
}
