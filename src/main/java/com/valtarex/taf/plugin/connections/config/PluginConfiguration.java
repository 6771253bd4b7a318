/*
 * Spring configuration that registers the plugin's handler, command, listener, service and utility
 * beans. Each bean is created with new, and Spring then fills its @Autowired fields, such as the
 * ConnectionService and ConnectionUtils that ConnectionHandler needs.
 */
package com.valtarex.taf.plugin.connections.config;

import com.valtarex.taf.plugin.connections.commands.CleanDeviceCommand;
import com.valtarex.taf.plugin.connections.handlers.AssetNameChangeListener;
import com.valtarex.taf.plugin.connections.handlers.ConnectionHandler;
import com.valtarex.taf.plugin.connections.service.ConnectionService;
import com.valtarex.taf.plugin.connections.utils.ConnectionUtils;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PluginConfiguration {

    @Bean(name = "connectionHandler")
    public ConnectionHandler getConnectionHandler() {
        return new ConnectionHandler();
    }

    @Bean
    public ConnectionService connectionService() {
        return new ConnectionService();
    }

    /**
     * With no name attribute, this bean takes its method name, getConnectionUtils, while
     * connectionService is named after its own method.
     */
    @Bean
    public ConnectionUtils getConnectionUtils() {
        return new ConnectionUtils();
    }

    @Bean(name = "cleanDeviceCommand")
    public CleanDeviceCommand getCleanDeviceCommand() {
        return new CleanDeviceCommand();
    }
    
    @Bean(name = "assetNameChangeListener")
    public AssetNameChangeListener getAssetNameChangeListener() {
        return new AssetNameChangeListener();
    }
}
