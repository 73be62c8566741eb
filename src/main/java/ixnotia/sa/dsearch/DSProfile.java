package ixnotia.sa.dsearch;

public class DSProfile extends GenericProfile
{
}
