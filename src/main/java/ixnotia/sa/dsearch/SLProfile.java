package ixnotia.sa.dsearch;

public class SLProfile extends GenericProfile
{
    public String getPreferredSource() { return ""; }
    public void setPreferredSource(String s) {}
}
