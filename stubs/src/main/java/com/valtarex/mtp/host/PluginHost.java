// Stand-in for the MTP platform: an example host that loads the connections plug-in over the in-memory
// store, as the platform does, and drives its jobs from commands typed one a line on standard input.
package com.valtarex.mtp.host;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.handlers.OnEntryAdded;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.connections.config.PluginConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Commands: {@code create <domain> <json>}, {@code update <domain> <id> <json>},
 * {@code command <bean> <json>} and {@code list <domain>}. Each result is printed as one JSON
 * document a line; a failed command prints {@code error ...} and the host reads on.
 */
public final class PluginHost {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private PluginHost() {
    }

    /** Loads the plug-in as the platform does: its @Bean methods create the beans, and Spring autowires them. */
    public static AnnotationConfigApplicationContext load(DomainServiceFactory factory) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("domainServiceFactory", factory);
        context.register(PluginConfiguration.class);
        context.refresh();
        return context;
    }

    public static void main(String[] args) throws IOException {
        try (DomainServiceFactory factory = new DomainServiceFactory();
                AnnotationConfigApplicationContext context = load(factory)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isBlank()) {
                    continue;
                }
                try {
                    run(context, factory, line.trim());
                } catch (MtpRuntimeException e) {
                    System.out.println("error " + e.getStatus().value() + " " + e.getMessage());
                } catch (Exception e) {
                    System.out.println("error " + e.getMessage());
                }
            }
        }
    }

    private static void run(ApplicationContext context, DomainServiceFactory factory, String line) throws IOException {
        String[] words = line.split(" ", line.startsWith("update ") ? 4 : 3);
        switch (words[0]) {
            case "create": {
                JsonNode document = MAPPER.readTree(words[2]);
                if ("connections".equals(words[1])) {
                    document = context.getBean("connectionHandler", OnBeforeCreate.class).onBeforeCreate(document);
                }
                System.out.println(domain(factory, words[1]).create(document));
                break;
            }
            case "update": {
                DomainService domain = domain(factory, words[1]);
                JsonNode patch = MAPPER.readTree(words[3]);
                domain.patchUpdate(words[2], patch);
                ObjectNode event = MAPPER.createObjectNode().put("resourceId", words[2]);
                ArrayNode delta = event.putObject("data").put("type", "AfterUpdateEvent").put("path", words[1])
                        .putArray("delta");
                patch.fieldNames().forEachRemaining(field -> delta.addObject().put("op", "replace").put("path", "/" + field));
                context.getBean("assetNameChangeListener", OnEntryAdded.class).onEntryAdded(event);
                System.out.println(domain.getById(words[2], new Filter()));
                break;
            }
            case "command":
                System.out.println(context.getBean(words[1], OnExecuteCommand.class).onExecuteCommand(MAPPER.readTree(words[2])));
                break;
            case "list":
                domain(factory, words[1]).forEach(new Filter(), System.out::println);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private static DomainService domain(DomainServiceFactory factory, String path) {
        return Objects.requireNonNull(factory.get(path), "no domain " + path);
    }
}
