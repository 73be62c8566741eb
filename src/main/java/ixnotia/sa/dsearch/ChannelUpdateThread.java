package ixnotia.sa.dsearch;

import java.util.Vector;

public class ChannelUpdateThread extends Thread
{
    public ChannelUpdateThread(String hostPort, Vector ids, boolean start) {}
}
