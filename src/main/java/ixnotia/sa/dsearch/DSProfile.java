package ixnotia.sa.dsearch;

/**
 * Profile of a distributed search category (/Titles). It has the members of GenericProfile; the
 * class tells the handlers the category type.
 */
public class DSProfile extends GenericProfile {
}
