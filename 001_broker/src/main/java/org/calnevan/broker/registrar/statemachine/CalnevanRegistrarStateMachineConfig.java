/*
 * Defines the registrar's pairing state machine and how instances are shared across HTTP requests.
 * Each machine starts in STARTED. Entering CONNECTED sends the protocol signature, and entering
 * SIGNATURE_VERIFIED sends the descriptor. Events carrying the peer's descriptor and pairing
 * status then lead to one of two finish actions, and each of them moves the machine back to
 * STARTED. Machines are prototype beans drawn from a pool of at most three, reached through a
 * request-scoped proxy.
 */
package org.calnevan.broker.registrar.statemachine;

import java.util.EnumSet;

import org.calnevan.broker.registrar.statemachine.action.CalnevanRegistrarPairedFinishAction;
import org.calnevan.broker.registrar.statemachine.action.CalnevanRegistrarUnpairedFinishAction;
import org.calnevan.springbidib.statemachine.CalnevanStateMachineListener;
import org.calnevan.springbidib.statemachine.CalnevanStates;
import org.calnevan.springbidib.statemachine.action.CalnevanIgnoreAction;
import org.calnevan.springbidib.statemachine.action.pairing.NetCalnevanDescriptorAction;
import org.calnevan.springbidib.statemachine.action.pairing.NetCalnevanDescriptorPVersionAction;
import org.calnevan.springbidib.statemachine.action.pairing.NetCalnevanDescriptorProdStringAction;
import org.calnevan.springbidib.statemachine.action.pairing.NetCalnevanDescriptorUidAction;
import org.calnevan.springbidib.statemachine.action.pairing.NetCalnevanDescriptorUserStringAction;
import org.calnevan.springbidib.statemachine.action.pairing.NetCalnevanPairingRequestAction;
import org.calnevan.springbidib.statemachine.action.pairing.NetCalnevanProtocolSignatureAction;
import org.calnevan.springbidib.statemachine.action.pairing.NetCalnevanStatusPairedAction;
import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.aop.target.CommonsPool2TargetSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.statemachine.StateMachine;
import org.springframework.statemachine.config.EnableStateMachine;
import org.springframework.statemachine.config.StateMachineBuilder;

@Configuration
@EnableStateMachine
public class CalnevanRegistrarStateMachineConfig {

    /**
     * Each HTTP request gets its own scoped proxy, and calls through it go to a machine borrowed
     * from poolTargetSource.
     */
    @Bean
    @Scope(value = "request",
        proxyMode = ScopedProxyMode.TARGET_CLASS)
    ProxyFactoryBean stateMachine() {
        ProxyFactoryBean pfb = new ProxyFactoryBean();
        pfb.setTargetSource(poolTargetSource());
        return pfb;
    }

    /**
     * With a max size of 3, at most three registrar machines exist at once. The pool builds them
     * by looking up the bean name set below, which must match the name on stateMachineRegistrar.
     */
    @Bean
    CommonsPool2TargetSource poolTargetSource() {
        CommonsPool2TargetSource pool = new CommonsPool2TargetSource();
        pool.setMaxSize(3);
        pool.setTargetBeanName("stateMachineRegistrar");
        return pool;
    }

    /**
     * The machine must be a prototype so the pool gets a separate instance each time it creates
     * one; a singleton would make all pooled entries the same machine.
     */
    @Bean(name = "stateMachineRegistrar")
    @Scope(scopeName = "prototype")
    StateMachine<CalnevanStates, String> stateMachineRegistrar() throws Exception {

        StateMachineBuilder.Builder<CalnevanStates, String> builder = StateMachineBuilder.builder();
        // autoStartup starts each machine when it is built, so it is already in STARTED when the
        // first event arrives. The listener receives the machine's callbacks.
        builder.configureConfiguration().withConfiguration().machineId("CalneVan-Registrar").autoStartup(true)
            .listener(new CalnevanStateMachineListener());
        // Entry actions run each time their state is entered, not when a particular event arrives.
        // Every enum value is declared as a state, and FINISHED is the end state, but no
        // transition below leads into FINISHED.
        builder.configureStates().withStates().initial(CalnevanStates.STARTED).stateEntry(CalnevanStates.CONNECTED, (state) -> {
            new NetCalnevanProtocolSignatureAction().execute(state);
        }).stateEntry(CalnevanStates.SIGNATURE_VERIFIED, (state) -> {
            new NetCalnevanDescriptorAction().execute(state);
        }).end(CalnevanStates.FINISHED).states(EnumSet.allOf(CalnevanStates.class));

        // Path: CONNECT goes from STARTED to CONNECTED. MSG_LOCAL_PROTOCOL_SIGNATURE goes on to
        // SIGNATURE_VERIFIED. DESCRIPTOR_UID runs the UID action and enters UID_VERIFIED. In
        // UID_VERIFIED, the P_VERSION, PROD_STRING and USER_STRING events run their actions as
        // internal transitions, so the state stays the same. From there, a pairing request answers
        // with status paired and enters REQUESTED, status unpaired sends a pairing request and
        // enters REQUESTED, and status paired finishes as admitted. In REQUESTED, status paired is
        // admitted, while status unpaired or a new MSG_LOCAL_LOGON is declined. MSG_LOCAL_LOGON in
        // STARTED or UID_VERIFIED is ignored.
        builder.configureTransitions()

            // STARTED to CONNECTED
            .withExternal().source(CalnevanStates.STARTED).target(CalnevanStates.CONNECTED).event("CONNECT").and()
            // CONNECTED to SIGNATURE_VERIFIED
            .withExternal().source(CalnevanStates.CONNECTED).target(CalnevanStates.SIGNATURE_VERIFIED)
            .event("MSG_LOCAL_PROTOCOL_SIGNATURE").and()
            // SIGNATURE_VERIFIED to UID_VERIFIED
            .withExternal().source(CalnevanStates.SIGNATURE_VERIFIED).target(CalnevanStates.UID_VERIFIED).event("DESCRIPTOR_UID")
            .action((state) -> new NetCalnevanDescriptorUidAction().execute(state)).and()
            // internal also
            .withInternal().source(CalnevanStates.UID_VERIFIED).event("DESCRIPTOR_P_VERSION")
            .action((state) -> new NetCalnevanDescriptorPVersionAction().execute(state)).and()
            .withInternal().source(CalnevanStates.UID_VERIFIED).event("DESCRIPTOR_PROD_STRING")
            .action((state) -> new NetCalnevanDescriptorProdStringAction().execute(state)).and()
            .withInternal().source(CalnevanStates.UID_VERIFIED).event("DESCRIPTOR_USER_STRING")
            .action((state) -> new NetCalnevanDescriptorUserStringAction().execute(state)).and()
            // on MSG_LOCAL_LOGON no action
            .withInternal().source(CalnevanStates.STARTED).event("MSG_LOCAL_LOGON").action((state) -> new CalnevanIgnoreAction().execute(state)).and()
            .withInternal().source(CalnevanStates.UID_VERIFIED).event("MSG_LOCAL_LOGON").action((state) -> new CalnevanIgnoreAction().execute(state)).and()
            // pairing request is answered with status paired
            .withExternal().source(CalnevanStates.UID_VERIFIED).target(CalnevanStates.REQUESTED).action((state) -> new NetCalnevanStatusPairedAction().execute(state))
            .event("CALNEVAN_LINK_PAIRING_REQUEST").and()
            // unpaired, so send a pairing request

            .withExternal().source(CalnevanStates.UID_VERIFIED).target(CalnevanStates.REQUESTED)
            .action((state) -> new NetCalnevanPairingRequestAction().execute(state)).event("CALNEVAN_LINK_STATUS_UNPAIRED").and()
            .withExternal().source(CalnevanStates.UID_VERIFIED).target(CalnevanStates.STARTED)
            .action((state) -> new CalnevanRegistrarPairedFinishAction().execute(state)).event("CALNEVAN_LINK_STATUS_PAIRED").and()

            // internal
            .withInternal().source(CalnevanStates.REQUESTED).action((state) -> new CalnevanIgnoreAction().execute(state)).event("CALNEVAN_LINK_PAIRING_REQUEST")
            .and()
            // either pairing ok
            .withExternal().source(CalnevanStates.REQUESTED).target(CalnevanStates.STARTED)
            .action((state) -> new CalnevanRegistrarPairedFinishAction().execute(state)).event("CALNEVAN_LINK_STATUS_PAIRED").and()
            // or refused
            .withExternal().source(CalnevanStates.REQUESTED).target(CalnevanStates.STARTED)
            .action((state) -> new CalnevanRegistrarUnpairedFinishAction().execute(state)).event("CALNEVAN_LINK_STATUS_UNPAIRED").and()
            // or a new logon
            .withExternal().source(CalnevanStates.REQUESTED).target(CalnevanStates.STARTED)
            .action((state) -> new CalnevanRegistrarUnpairedFinishAction().execute(state)).event("MSG_LOCAL_LOGON")
        ;
        // build machine
        return builder.build();
    }

}
