// Stand-in for the maker's unpublished business library (kr.soltadex.business): the agents use
// Feign's own annotations, so that the path they are given reaches the server with its slashes.
package kr.soltadex.business.common.agent;

import feign.Contract;

import org.springframework.context.annotation.Bean;

public class AgentConfiguration {
    @Bean
    public Contract agentContract() {
        return new Contract.Default();
    }
}
