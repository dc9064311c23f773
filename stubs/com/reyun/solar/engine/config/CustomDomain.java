// Stand-in for the analytics SDK's own-domain settings.
package com.reyun.solar.engine.config;

public class CustomDomain {
    private boolean enable;
    private String receiverDomain;
    private String ruleDomain;
    private String tcpReceiverHost;
    private String tcpRuleHost;
    private String tcpGatewayHost;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setReceiverDomain(String receiverDomain) {
        this.receiverDomain = receiverDomain;
    }

    public void setRuleDomain(String ruleDomain) {
        this.ruleDomain = ruleDomain;
    }

    public void setTcpReceiverHost(String tcpReceiverHost) {
        this.tcpReceiverHost = tcpReceiverHost;
    }

    public void setTcpRuleHost(String tcpRuleHost) {
        this.tcpRuleHost = tcpRuleHost;
    }

    public void setTcpGatewayHost(String tcpGatewayHost) {
        this.tcpGatewayHost = tcpGatewayHost;
    }
}
